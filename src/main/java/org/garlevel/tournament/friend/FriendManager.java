/*
 * Caches FriendEntry objects by id in a SparseArray, loading each from DBHelper on first use and
 * asking RefreshManager, built over SendWork, to fetch newer data. Incoming data goes through
 * setFriend, setScore and setUserClub, which update the cached entry in place, save it to the
 * database and notify every registered OnRefreshListener. The cache returns the same object for an
 * id, so holders such as PlayerTable see updates without fetching again. One shared click listener
 * opens FriendInfoActivity for the user id held in a view's tag.
 */
package org.garlevel.tournament.friend;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.synodor.library.base.L;
import com.synodor.library.net.refresh.RefreshManager;
import com.synodor.library.util.ContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.garlevel.tournament.activity.friend.FriendInfoActivity;
import org.garlevel.tournament.data.DBHelper;
import org.garlevel.tournament.tcp.SendWork;

public class FriendManager {
    
    private static FriendManager instance;

    private DBHelper db;
    private SparseArray<FriendEntry> friendCachePool = new SparseArray<>();
    private SendWork sendWork;
    private RefreshManager refreshManager;
    private List<OnRefreshListener> listeners = new ArrayList<>();

    public FriendManager(Context context) {
        db = DBHelper.getInstance(context);
        sendWork = SendWork.getInstance(context);
        refreshManager = RefreshManager.getInstance(sendWork);
    }

    /**
     * Unlike getFriend, always requests a refresh whatever the tag and also queries the user's
     * score through SendWork.
     */
    public FriendEntry showFriend(int id){
        FriendEntry friend = getEntry(id);
        refreshManager.refresh(friend);
        sendWork.queryScore(id);
        return friend;
    }

    public FriendEntry getFriend(int id){
        FriendEntry friend = getEntry(id);
        // Only entries whose tag is still 0 are refreshed; an entry that already has a tag is
        // returned as it is.
        if (friend.getTag() == 0){
            refreshManager.refresh(friend);
        }
        return friend;
    }

    private FriendEntry getEntry(int id){
        FriendEntry friend;
        // indexOfKey is checked so that a missing id creates, loads and caches exactly one entry,
        // which later calls then reuse.
        int index = friendCachePool.indexOfKey(id);
        if (index < 0) {
            friend = new FriendEntry();
            friend.setId(id);
            db.queryFriend(friend);
            friendCachePool.put(id, friend);
        } else {
            friend = friendCachePool.valueAt(index);
        }
        return friend;
    }

    public void changeIcon(){
        sendWork.changeIcon();
    }

    public void setFriend(FriendEntry friend){
        // The incoming friend is a separate object; its tag and bytes are copied into the cached
        // entry so every holder sees the change. A tag of 0 or less skips the update, but the
        // request is still removed from RefreshManager.
        if (friend.getTag() > 0){
            FriendEntry entry = getEntry(friend.getId());
            entry.setTag(friend.getTag());
            entry.setData(friend.getData());
            db.saveFriend(entry);
            if (friend.isIcon()) {
                // Clears the image cached for this icon address so the new icon is loaded next
                // time.
                ContextUtil.clearImageCache(friend.getIcon());
            }
            friendRefresh();
        }
        refreshManager.remove(friend);
        L.e(this, friend.toString());
    }

    public void setScore(int uid, int score){
        FriendEntry entry = getEntry(uid);
        entry.setScore(score);
        db.saveFriend(entry);
        friendRefresh();
    }

    public void setUserClub(int uid, int tag, byte[] data){
        if (tag > 0){
            FriendEntry user = getEntry(uid);
            user.setClubs(data);
            db.saveFriend(user);
            friendRefresh();
        }
    }

    public void setOnFriendActivityListener(View view){
        view.setOnClickListener(friendActivityListener);
    }

    private View.OnClickListener friendActivityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The view's tag must hold an Integer user id; a missing or other tag throws here
                // and is caught, so the click does nothing.
                int uid = (Integer) v.getTag();
                FriendInfoActivity.start(v.getContext(), uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void friendRefresh(){
        for (OnRefreshListener listener : listeners)
            listener.onRefresh();
    }

    public void addFriendRefreshListener(OnRefreshListener listener){
        // The listener is called once right away so it shows current data, then added only if
        // absent, so adding it twice gives no duplicate callbacks.
        listener.onRefresh();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeFriendRefreshListener(OnRefreshListener listener){
        listeners.remove(listener);
    }

    public void onDestroy(){
        // Empties the cache and listener list but keeps the static instance, so a later
        // getInstance returns this emptied manager.
        friendCachePool.clear();
        listeners.clear();
    }

    public static FriendManager getInstance(Context context){
        if (instance == null){
            instance = new FriendManager(context);
        }
        return instance;
    }
}
