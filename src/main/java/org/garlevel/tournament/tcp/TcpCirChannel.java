/*
 * Keeps one TCP connection open on a daemon reader thread. The thread reads framed, masked
 * messages and passes each decoded message to ImpsConnection.receiveMsg. sendMessage frames and
 * masks outgoing data and writes it on a single-thread executor. When a read fails, the reader
 * thread runs the reconnect loop itself, and mReconnectLock with isReconnecting keeps only one
 * retry loop active. The connectedNotify callbacks report every change in connection state.
 * shutdown stops everything and clears the cached port, so the next connect repeats the UDP
 * lookup.
 */
package org.garlevel.tournament.tcp;

import com.synodor.library.base.L;
import com.synodor.library.data.bytes.ByteUtil;
import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.data.bytes.WriteByteBuffer;
import com.synodor.library.util.NetUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.garlevel.tournament.util.ServerSetting;

/**
 * Class for running a long-lived connection to the server.
 *
 * The server address and port are asked for over UDP the first time a
 * connection is made and cached for later connections.
 *
 * The task reads the connection input stream continuously with
 * blocking I/O. If the connection to the server got lost, the reading
 * thread retries to connect every few seconds and waits until the
 * reconnection is finished before reading again.
 */
public class TcpCirChannel implements Runnable {
    /**
     * A single thread, so writes from concurrent sendMessage calls reach the socket as whole
     * frames, in the order they were submitted.
     */
    private ExecutorService sExecutor;
    private Socket mSocket;
    private DataInputStream mReader;

    private String mAddress;
    /**
     * -1 means no UDP lookup has happened yet. connectServer does the lookup while the port is -1,
     * and shutdown resets it to -1.
     */
    private int mPort = -1;

    private ImpsConnection mConnection;
    /**
     * Volatile because run compares it with Thread.currentThread() while connect may replace it
     * from another thread.
     */
    private volatile Thread mCirThread;
    private Object mReconnectLock;

    /**
     * True before the first connect and after shutdown. The reader loop, the retry loop and
     * sendMessage all check it.
     */
    private boolean isDone;
    private boolean isReconnecting;
    private boolean isConnected;

    private LoginManager loginManager;

    // 单例实现
    private static TcpCirChannel instance;
    private TcpCirChannel(ImpsConnection connection){
        sExecutor = Executors.newSingleThreadExecutor();
        mReconnectLock = new Object();
        isDone = true;
        isReconnecting = false;
        isConnected = false;

        mConnection = connection;
        loginManager = LoginManager.getInstance(connection.getContext());
    }

    public static TcpCirChannel getInstance(ImpsConnection connection){
        if(instance == null){
            instance = new TcpCirChannel(connection);
        }
        return instance;
    }

    public boolean isUdpGet(){
        return mPort > 0;
    }

    public boolean isShutdown(){
        return isDone;
    }

    public boolean isConnected(){
        return isConnected;
    }

    /**
     * Closing the stream makes the blocked readFully in run throw, which sends the reader thread
     * into reconnectAndWait. Nothing here connects directly.
     */
    public void breakAndConnect(){
        if(mReader != null){
            try {
                mReader.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Each call resets the flags and starts a new reader thread. An older thread that is still
     * running sees that mCirThread has changed and leaves its loop.
     */
    public synchronized void connect() {
        isDone = false;
        isReconnecting = false;
        isConnected = false;

        mCirThread = new Thread(this, "TcpCirChannel");
        mCirThread.setDaemon(true);
        mCirThread.start();
    }

    @Override
    public void run() {
        try {
            connectServer();
        } catch (Exception e) {
            isConnected = false;
            mConnection.connectedNotify(isConnected);
            e.printStackTrace();
        }

        // A thread that a shutdown and a new connect() have replaced stops here, so only one
        // thread reads the socket.
        while (!isDone && mCirThread == Thread.currentThread()) {
            try {
                // 读取消息
                byte[] h = new byte[4];
                // The 4-byte header is masked like the body. After decoding, the low three bytes
                // give the body length and the fourth byte gives the id. For example, 05 00 00 0C
                // means a 5-byte body with id 0x0C.
                mReader.readFully(h);
                h = TcpMessageUtil.encode(h, loginManager.getSECRET());
                int len = ByteUtil.LITTLE.bytes2Int(h, 0) & 0xffffff;
                byte id = h[3];
                byte[] data = new byte[len];
                mReader.readFully(data);
                data = TcpMessageUtil.encode(data, loginManager.getSECRET());

                if(L.on) {
                    L.e(this, "<- %x | %s", id, ByteUtil.LITTLE.bytes2HexString(data));
                }

                // 解析消息
                if(!isDone) {
                    mConnection.receiveMsg(id, data);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A thread that a newer connect has replaced does not try to reconnect.
                if (!isDone && mCirThread == Thread.currentThread()) {
                    reconnectAndWait();
                }
            }
        }

        if(mReader != null && mCirThread == Thread.currentThread()) {
            try {
                mReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If another thread is already reconnecting, reconnect returns at once. This loop then waits
     * on mReconnectLock until that thread or shutdown clears isReconnecting.
     */
    private void reconnectAndWait() {
        isConnected = false;
        mConnection.connectedNotify(isConnected);
        // start a new reconnect task
        reconnect();

        // use this thread to wait for the reconnection task to complete
        while (!isDone) {
            boolean done;
            synchronized (mReconnectLock) {
                done = isReconnecting;
                if (!done) break;

                try {
                    mReconnectLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The flag is tested and set under the lock, so only one caller runs the retry loop. Each
     * attempt first waits up to 3 seconds, and a notify on the lock ends the wait early.
     */
    private void reconnect() {
        synchronized (mReconnectLock){
            if(isReconnecting) return;
            isReconnecting = true;
        }
        while (!isDone) {
            try {
                synchronized (mReconnectLock){
                    mReconnectLock.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            if (isDone) {
                break;
            }
            try {
                connectServer();
                // Retrying stops at the first connection that opens; an IOException just moves on
                // to the next attempt.
                break;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Clears the flag and wakes one waiter so that reconnectAndWait can return.
        synchronized (mReconnectLock) {
            isReconnecting = false;
            mReconnectLock.notify();
        }
    }

    /**
     * The UDP reply must start with varint 0; any other code throws IOException. The port follows,
     * then one varint that is skipped, then four bytes a, b, c, d that become the dotted string
     * "a.b.c.d".
     */
    private synchronized void connectServer() throws IOException {
        if (mPort == -1) {
            WriteByteBuffer data = WriteByteBuffer.little();
            data.writeVarInt(0);
            data.writeVarInt(0);
            data.writeString(loginManager.getKEY());
            // 通过查询服务器获取端口和地址
            byte[] rev = NetUtil.udp(ServerSetting.gameServer("game-server.example"), 3100, data.array(), new byte[64]);
            ReadByteBuffer reader = ReadByteBuffer.little(rev);
            int code = reader.readVarInt();
            if(code != 0){
                throw new IOException();
            }
            mPort = reader.readVarInt();
            reader.readVarInt();
            mAddress = String.format("%d.%d.%d.%d", reader.read() & 0xff, reader.read() & 0xff, reader.read() & 0xff, reader.read() & 0xff);

            L.e(this, "%s:%d", mAddress, mPort);
        }

        if(mSocket != null){
            try {
                mSocket.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }

        // 创建键值
        loginManager.setSECRET((byte)0, (byte)0, (byte)0, (byte)0);
        // The mask secret is reset just above, before any traffic on the new socket. The connect
        // times out after 3000 ms, and isConnected is set and reported only after it succeeds.
        mSocket = new Socket();
        InetSocketAddress address = new InetSocketAddress(mAddress, mPort);
        mSocket.connect(address, 3000);
        isConnected = true;
        mConnection.connectedNotify(isConnected);

        // The old reader is closed only after the new socket is open, and the read loop then uses
        // the new mReader.
        if(mReader != null){
            try {
                mReader.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }

        mReader = new DataInputStream(mSocket.getInputStream());
    }

    /**
     * After shutdown, this call only starts connect and the payload is not sent. If the socket is
     * null or unconnected, the message is dropped. Type 0 frames go out unmasked. Other frames are
     * masked with the secret current at call time, before the write is queued. A write failure
     * only reports a lost connection.
     */
    public void sendMessage(byte msgType, byte[] payload) {
        if(L.on) {
            L.e(this, "-> %x | %s", msgType, ByteUtil.LITTLE.bytes2HexString(payload));
        }
        if(isDone) {
            connect();
        } else if(mSocket != null && mSocket.isConnected()){
            final byte[] bs;
            if(msgType == 0){
                bs = TcpMessageUtil.create(msgType, payload);
            } else {
                bs = TcpMessageUtil.encode(TcpMessageUtil.create(msgType, payload), loginManager.getSECRET());
            }
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSocket.getOutputStream().write(bs);
                    } catch (Exception e){
                        mConnection.connectedNotify(false);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 禁止当前连接, 一般用于释放操作
     */
    public void shutdown() {
        // The order matters. isDone is set first, so the reader and retry loops stop once woken.
        // Waiters are released next, and closing the stream and socket last ends any blocked read.
        isDone = true;
        mPort = -1;
        isConnected = false;
        mConnection.connectedNotify(isConnected);

        if(isReconnecting){
            synchronized (mReconnectLock){
                isReconnecting = false;
                mReconnectLock.notifyAll();
            }
        }

        if(mReader != null) {
            try {
                mReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try{
            if(mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e){
            e.printStackTrace();
        }
    }
}
