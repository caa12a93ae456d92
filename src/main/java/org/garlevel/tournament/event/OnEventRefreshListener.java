/*
 * Callback run when event data refreshes; NotifyManager implements it.
 */
package org.garlevel.tournament.event;

public interface OnEventRefreshListener {

    void onEventRefresh();
}
