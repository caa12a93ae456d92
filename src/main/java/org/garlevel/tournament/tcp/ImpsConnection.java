/*
 * Callbacks through which the channel delivers messages and connection changes to its owner.
 */
package org.garlevel.tournament.tcp;

import android.content.Context;

public interface ImpsConnection {
    void receiveMsg(byte id, byte[] data);

    void connectedNotify(boolean connected);

    Context getContext();
}
