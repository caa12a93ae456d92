/*
 * Callback that FriendManager runs after a cached friend changes and when the listener is added.
 */
package org.garlevel.tournament.friend;

public interface OnRefreshListener {

    void onRefresh();
}
