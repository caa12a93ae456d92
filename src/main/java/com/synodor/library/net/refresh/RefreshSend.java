/*
 * Callback the manager uses to send one attempt for an entry.
 */
package com.synodor.library.net.refresh;

public interface RefreshSend {

    void query(RefreshEntry entity);
}
