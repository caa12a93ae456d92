/*
 * Keeps one shared, in-memory copy of each club record, loaded from DBHelper's club table and
 * refreshed from the server through RefreshManager. It also holds the current user's club ids and
 * roles and the member lists of those clubs. getEntry caches each club once by id, and setClub
 * copies incoming tag and data into that cached object, so every holder sees the update. Member
 * lists are restored from key-value storage as varint (friend id, role) pairs and then re-queried
 * from the server. initClubs must run first, because every member method checks the clubs list;
 * updates then notify OnRefreshListeners through clubRefresh.
 */
package org.garlevel.tournament.club;

import android.content.Context;
import android.util.SparseArray;

import com.synodor.library.base.L;
import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;
import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.data.bytes.WriteByteBuffer;
import com.synodor.library.net.refresh.RefreshManager;
import com.synodor.library.util.ContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garlevel.tournament.data.DBHelper;
import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.FriendManager;
import org.garlevel.tournament.friend.OnRefreshListener;
import org.garlevel.tournament.tcp.SendWork;
import org.garlevel.tournament.util.ComparatorBuilder;

public class ClubManager {
    private static ClubManager instance;

    /**
     * Builds the instance lazily on the first call and keeps that first Context; contexts passed
     * to later calls are ignored.
     */
    public static ClubManager getInstance(Context context) {
        if (instance == null) instance = new ClubManager(context);
        return instance;
    }

    private Context context;
    private DBHelper db;
    private SendWork sendWork;
    private RefreshManager refreshManager;
    private KeyValueStorage pubKV;

    /**
     * The refresh manager is built on the same SendWork that sends member queries; the public
     * key-value storage holds the member lists per club.
     */
    public ClubManager(Context context) {
        this.context = context;
        this.db = DBHelper.getInstance(context);
        sendWork = SendWork.getInstance(context);
        refreshManager = RefreshManager.getInstance(sendWork);
        pubKV = SharedPreferencesKeyValueStorage.getPublicInstance(context);
    }

    /**
     * Queues a refresh every time, even when cached data exists, and returns the shared cached
     * entry at once, whose fields may change later.
     */
    public ClubEntry showClub(int cid) {
        ClubEntry club = getEntry(cid);
        refreshManager.refresh(club);
        return club;
    }

    /**
     * Refreshes only when the cached entry's tag is 0. setClub stores a club only when its tag is
     * positive, so a club saved earlier is served from cache with no request.
     */
    public ClubEntry getClub(int cid) {
        ClubEntry club = getEntry(cid);
        if (club.getTag() == 0) refreshManager.refresh(club);
        return club;
    }

    /**
     * Holds one ClubEntry per club id. Every caller asking for the same id gets the same object,
     * and only onDestroy empties it.
     */
    private SparseArray<ClubEntry> clubCachePool = new SparseArray<>();
    private ClubEntry getEntry(int cid) {
        ClubEntry club;
        int index = clubCachePool.indexOfKey(cid);
        // On a miss, a new entry is filled from the club table if a row exists (otherwise it stays
        // as constructed) and is cached before it is returned.
        if (index < 0) {
            club = new ClubEntry();
            club.setId(cid);
            db.queryClub(club);
            clubCachePool.put(cid, club);
        } else {
            club = clubCachePool.valueAt(index);
        }
        return club;
    }

    /**
     * The passed entry is never cached itself: its tag and data go into the cached instance, so
     * existing references see them. An entry with tag 0 or less is discarded, but it is still
     * removed from the refresh manager.
     */
    public void setClub(ClubEntry club) {
        if (club.getTag() > 0) {
            ClubEntry _club = getEntry(club.getId());
            _club.setTag(club.getTag());
            _club.setData(club.getData());
            db.saveClub(_club);
            // Clears the cached image for the club's icon so an outdated image is not shown after
            // the update.
            ContextUtil.clearImageCache(club.getIcon());
            clubRefresh();
        }
        refreshManager.remove(club);
    }

    /**
     * A plain holder set by callers; it is not derived from the clubs list.
     */
    private ClubEntry mainClub;

    public ClubEntry getMainClub() {
        return mainClub;
    }

    public void setMainClub(ClubEntry myClub) {
        this.mainClub = myClub;
    }

    /**
     * 我是成员的俱乐部
     */
    private List<Integer> clubs = new ArrayList<>();

    /**
     * 我的身份或职位
     */
    private List<Integer> roles = new ArrayList<>();

    /**
     * Keeps both lists by reference rather than copying them, then notifies listeners.
     */
    public void initClubs(List<Integer> clubs, List<Integer> roles) {
        this.clubs = clubs;
        this.roles = roles;
        clubRefresh();
    }

    /**
     * Scans memberships in list order and returns the first club of type 0, or null; getClub may
     * queue refreshes for clubs whose tag is 0 along the way.
     */
    public ClubEntry getMyClub() {
        ClubEntry club;
        for (int c : clubs) {
            club = getClub(c);
            if (club.getType() == 0) return club;
        }
        return null;
    }

    /**
     * Same scan as getMyClub, but it returns the first club of type 1.
     */
    public ClubEntry getMySchool() {
        ClubEntry club;
        for (int c : clubs) {
            club = getClub(c);
            if (club.getType() == 1) return club;
        }
        return null;
    }

    /**
     * Has no effect unless the club's member list has been loaded. The new member gets no role
     * set, and the change stays in memory; only setMembers writes to storage.
     */
    public void joinClub(int cid, FriendEntry friend) {
        List<MemberEntry> members = getMembers(cid);
        if (members != null) {
            MemberEntry member = new MemberEntry();
            member.setFriend(friend);
            members.add(member);
            clubRefresh();
        }
    }

    /**
     * Removes only the first member whose friend equals the given one and returns at once, so
     * removing by index does not disturb the loop.
     */
    public void leaveClub(int cid, FriendEntry friend) {
        List<MemberEntry> members = getMembers(cid);
        if (members != null) {
            for (int n = 0; n < members.size(); n++) {
                if (members.get(n).getFriend().equals(friend)) {
                    members.remove(n);
                    clubRefresh();
                    return;
                }
            }
        }
    }

    /**
     * A linear scan of the membership ids; the whole list is logged on each call.
     */
    public boolean isMyClub(int cid) {
        L.e(this, clubs.toString());
        for (int club : clubs) if (club == cid) return true;
        return false;
    }

    /**
     * Member lists keyed by club id, filled only for member clubs by initMembers or setMembers;
     * getMembers returns null for a member club not yet initialised.
     */
    private SparseArray<List<MemberEntry>> members = new SparseArray<>();

    /**
     * Starts from a fresh empty list and fills it from the stored bytes: a little-endian varint
     * count, then that many pairs of varint friend id and varint role, the format setMembers
     * writes.
     */
    public void initMembers(int cid) {
        if (isMyClub(cid)) {
            List<MemberEntry> list = new ArrayList<>();
            members.put(cid, list);
            int tag = pubKV.getInt("CLUB_MEMBER_TAG_" + cid, 0);
            byte[] data = pubKV.getByteArray("CLUB_MEMBER_LIST_" + cid, null);
            if (data != null) {
                ReadByteBuffer buffer = ReadByteBuffer.little(data);
                int length = buffer.readVarInt();
                for (int n = 0; n < length; n++) {
                    MemberEntry member = new MemberEntry();
                    FriendEntry friend = FriendManager.getInstance(context).getFriend(buffer.readVarInt());
                    member.setFriend(friend);
                    member.setRole(buffer.readVarInt());
                    list.add(member);
                }
            }
            // The query is sent whether or not cached data was found, and it carries the stored
            // tag (0 if none was saved).
            sendWork.queryClubMembers(getClub(cid), tag);
        }
    }

    /**
     * Example: members (friend 5, role 1) and (friend 300, role 0) are written as the varints 2,
     * 5, 1, 300, 0. The list is kept by reference.
     */
    public void setMembers(int cid, int tag, List<MemberEntry> list) {
        if (isMyClub(cid)) {
            members.put(cid, list);
            pubKV.putInt("CLUB_MEMBER_TAG_" + cid, tag);
            WriteByteBuffer buffer = WriteByteBuffer.little();
            buffer.writeVarInt(list.size());
            for (MemberEntry member : list) {
                buffer.writeVarInt(member.getFriend().getId());
                buffer.writeVarInt(member.getRole());
            }
            pubKV.putByteArray("CLUB_MEMBER_LIST_" + cid, buffer.array());
            clubRefresh();
        }
    }

    /**
     * Returns the live list, so changes made by the caller show up in later calls.
     */
    public List<MemberEntry> getMembers(int cid) {
        if (isMyClub(cid)) {
            return members.get(cid);
        } else {
            return null;
        }
    }

    /**
     * @param join true代表社员、否则代表待审核成员
     */
    public List<MemberEntry> getMembers(int cid, boolean join) {
        // join=true keeps roles 1 to 3 and join=false keeps role 0, so other role values appear in
        // neither list. Example: roles [0, 2, 4, 1] give [2, 1] for join=true and [0] otherwise,
        // each before sorting.
        List<MemberEntry> list = new ArrayList<>();
        List<MemberEntry> members = getMembers(cid);
        if (members != null) {
            for (MemberEntry member : members) {
                if (join) {
                    if (member.getRole() > 0 && member.getRole() < 4) list.add(member);
                } else {
                    if (member.getRole() == 0) list.add(member);
                }
            }
            Collections.sort(list, ComparatorBuilder.memberComparator);
        }
        return list;
    }

    /**
     * Updates the first member whose friend id matches, in memory only; the stored byte list is
     * not rewritten.
     */
    public void setClubRole(int cid, int uid, int role) {
        List<MemberEntry> members = getMembers(cid);
        if (members != null) for (MemberEntry member : members) {
            if (member.getFriend().getId() == uid) {
                member.setRole(role);
                clubRefresh();
                break;
            }
        }
    }

    private List<OnRefreshListener> listeners = new ArrayList<>();

    /**
     * Calls the listeners synchronously on the caller's thread, in the order they registered.
     */
    public void clubRefresh() {
        for (OnRefreshListener listener : listeners) listener.onRefresh();
    }

    /**
     * Calls onRefresh once right away so the listener shows the current state, even if it was
     * already registered; duplicates are not added.
     */
    public void addClubRefreshListener(OnRefreshListener listener) {
        listener.onRefresh();
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeClubRefreshListener(OnRefreshListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clears the club cache and the listeners only. The member lists, club ids and the singleton
     * itself stay, so a later getInstance returns this object with an empty cache.
     */
    public void onDestroy() {
        clubCachePool.clear();
        listeners.clear();
    }
}
