/*
 * Gives every screen that extends it shared managers for login, sending, friends, clubs and
 * events, plus a public and a private key-value store. setManager fills these protected fields
 * from singletons fetched with this activity as context, after the library base class has run its
 * own setManager, so subclasses read the fields instead of calling getInstance themselves.
 */
package org.garlevel.tournament.app;

import com.synodor.library.base.LibBaseActivity;
import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;

import org.garlevel.tournament.club.ClubManager;
import org.garlevel.tournament.event.EventManager;
import org.garlevel.tournament.friend.FriendManager;
import org.garlevel.tournament.tcp.LoginManager;
import org.garlevel.tournament.tcp.SendWork;

/**
 * Base of the app's screens: the managers and key-value stores, set before the views are made.
 */
public abstract class BaseActivity extends LibBaseActivity {
    protected LoginManager loginManager;
    protected SendWork sendWork;
    protected FriendManager friendManager;
    protected ClubManager clubManager;
    protected EventManager eventManager;
    protected KeyValueStorage pubKV;
    protected KeyValueStorage priKV;

    @Override
    public void setManager() {
        // Runs first, so the library base class finishes its own setup before any of these fields
        // is assigned.
        super.setManager();
        loginManager = LoginManager.getInstance(this);
        sendWork = SendWork.getInstance(this);
        friendManager = FriendManager.getInstance(this);
        clubManager = ClubManager.getInstance(this);
        eventManager = EventManager.getInstance(this);
        pubKV = SharedPreferencesKeyValueStorage.getPublicInstance(this);
        priKV = SharedPreferencesKeyValueStorage.getPrivateInstance(this);
    }
}
