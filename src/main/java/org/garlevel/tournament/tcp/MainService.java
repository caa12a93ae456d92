/*
 * Android service that owns the TCP channel, its heartbeat and the ReceiveWork dispatcher. A start
 * intent carries an "id" byte and either requests a connect or sends "data" under that id.
 * Incoming messages arrive through receiveMsg, which resets the heartbeat and queues them on the
 * Handler. The Handler then routes each one to a ReceiveWork method by id. onDestroy stops the
 * heartbeat before it shuts the channel and clears queued messages.
 */
package org.garlevel.tournament.tcp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.synodor.library.data.bytes.ReadByteBuffer;

public class MainService extends Service implements ImpsConnection {

    private TcpCirChannel tcpCirChannel;
    private HeartManager heartManager;
    private ReceiveWork receiveWork;

    @Override
    public void onCreate() {
        super.onCreate();
        tcpCirChannel = TcpCirChannel.getInstance(this);
        heartManager = HeartManager.getInstance(tcpCirChannel);
        receiveWork = ReceiveWork.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            byte id = intent.getByteExtra("id", (byte) -1);
            // -69 is never sent: it only reconnects, and only when the channel has been shut down.
            // -1 means the intent had no id extra and is ignored.
            if (id == -69) {
                if (tcpCirChannel.isShutdown()) {
                    tcpCirChannel.connect();
                }
            } else if (id != -1) {
                byte[] data = intent.getByteArrayExtra("data");
                tcpCirChannel.sendMessage(id, data);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every body is wrapped as a little-endian reader, even for ids whose handler takes
            // none.
            ReadByteBuffer readBT = ReadByteBuffer.little((byte[]) msg.obj);
            // The byte id was widened into msg.what with its sign kept, so negative ids such as
            // -16 and -80 reach their cases. Ids without a case are dropped.
            switch (msg.what) {
                case 0:
                    receiveWork.start(readBT);
                    break;
                case -16:
                    receiveWork.otherLogin();
                    break;
                case 1:
                    receiveWork.login(readBT);
                    break;
                case 4:
                    receiveWork.cacheData(readBT);
                    break;
                case 5:
                    receiveWork.cacheQuery(readBT);
                    break;
                case 8:
                    receiveWork.client(readBT);
                    break;
                case 9:
                    receiveWork.enterGame(readBT);
                    break;
                case 11:
                    receiveWork.loadGame(readBT);
                    break;
                case 12:
                    receiveWork.playGame(readBT);
                    break;
                case 64:
                    receiveWork.db(readBT);
                    break;
                case 66:
                    receiveWork.club(readBT);
                    break;
                case -32:
                    receiveWork.update(readBT);
                    break;
                case -80:
                    receiveWork.charge(readBT);
                    break;

            }
        }
    };

    @Override
    public void receiveMsg(byte id, byte[] data) {
        // Any incoming message counts as a sign of life and restarts both heartbeat timers.
        heartManager.sendHeart();
        // Posts the message so it is handled in arrival order on the Handler's Looper thread.
        handler.sendMessage(handler.obtainMessage(id, data));
    }

    @Override
    public void connectedNotify(boolean isConnected) {
        receiveWork.onConnect(isConnected);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onDestroy() {
        // The heartbeat is stopped first, so no pending timer sends or reconnects on a channel
        // being shut down.
        heartManager.closeHeart();
        tcpCirChannel.shutdown();
        // Messages still queued would reach the managers that receiveWork.onDestroy clears.
        handler.removeCallbacksAndMessages(null);
        receiveWork.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so the service is driven only through start intents.
        return null;
    }

}
