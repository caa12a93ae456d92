/*
 * Keeps the TCP channel alive with timers on a Handler. Each sendHeart call cancels pending
 * timers, then posts a heartbeat send after 10 s and a reconnect check after 13 s. MainService
 * calls sendHeart on every received message, so the check fires only after 13 s without incoming
 * traffic.
 */
package org.garlevel.tournament.tcp;

import android.os.Handler;
import android.os.Message;

public class HeartManager {

    private static HeartManager instance;

    /**
     * The channel argument is used only by the first call.
     */
    public static HeartManager getInstance(TcpCirChannel tcpCirChannel) {
        if (instance == null) {
            instance = new HeartManager(tcpCirChannel);
        }
        return instance;
    }

    private TcpCirChannel tcpCirChannel;

    private HeartManager(TcpCirChannel tcpCirChannel) {
        this.tcpCirChannel = tcpCirChannel;
        sendHeart();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    tcpCirChannel.sendMessage((byte) 2, null);
                    break;
                case 1:
                    // An open channel is broken and reconnected, and the timers then restart
                    // either way.
                    if (tcpCirChannel.isConnected()) {
                        tcpCirChannel.breakAndConnect();
                    }
                    sendHeart();
                    break;
            }
        }
    };

    public void sendHeart() {
        closeHeart();
        handler.sendEmptyMessageDelayed(0, 10000);
        handler.sendEmptyMessageDelayed(1, 13000);
    }

    public void closeHeart() {
        handler.removeCallbacksAndMessages(null);
    }
}
