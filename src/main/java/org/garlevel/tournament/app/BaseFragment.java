/*
 * Gives fragments the same five managers the activities get, fetched as singletons with the
 * fragment's context when setManager runs after the library base class's own setManager; unlike
 * the activity base, it holds no key-value stores.
 */
package org.garlevel.tournament.app;

import com.synodor.library.base.LibBaseFragment;

import org.garlevel.tournament.club.ClubManager;
import org.garlevel.tournament.event.EventManager;
import org.garlevel.tournament.friend.FriendManager;
import org.garlevel.tournament.tcp.LoginManager;
import org.garlevel.tournament.tcp.SendWork;

/**
 * Base of the app's fragments: the managers, set before the views are filled.
 */
public abstract class BaseFragment extends LibBaseFragment {
    protected LoginManager loginManager;
    protected SendWork sendWork;
    protected FriendManager friendManager;
    protected ClubManager clubManager;
    protected EventManager eventManager;

    @Override
    public void setManager() {
        super.setManager();
        // Each manager is looked up with the context of the host this fragment is attached to.
        loginManager = LoginManager.getInstance(getContext());
        sendWork = SendWork.getInstance(getContext());
        friendManager = FriendManager.getInstance(getContext());
        clubManager = ClubManager.getInstance(getContext());
        eventManager = EventManager.getInstance(getContext());
    }
}
