/*
 * Stand-in for the game server (a game's server is not rebuilt): it lets the app run on this
 * machine. It answers the UDP locator with its own address, frames TCP messages as the app does
 * (heartbeat answered, secret sent as id 0 with four zero bytes), logs users in with the code the
 * SMS stand-in gave their phone, and keeps users, clubs, events and games in memory, seeded at
 * start with a small data set of its own (Model).
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    /** The UDP locator's port, which the app names. */
    public static final int LOCATOR_PORT = 3100;
    /** The TCP port the locator hands out. */
    public static final int GAME_PORT = 3101;

    final SmsService sms;
    final Model model = new Model();
    private final InetAddress address;
    private DatagramSocket locator;
    private ServerSocket server;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Handlers handlers = new Handlers(this);

    public GameServer(String host, SmsService sms) throws IOException {
        this.sms = sms;
        address = InetAddress.getByName(host);
    }

    public void start() throws IOException {
        locator = new DatagramSocket(new InetSocketAddress(address, LOCATOR_PORT));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, GAME_PORT));
        daemon("GameServer-locator", this::locate);
        daemon("GameServer", this::accept);
    }

    public void stop() {
        locator.close();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    /** The model, for a test to look at what the app did. */
    public Model model() {
        return model;
    }

    private static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers every request with this server's TCP port and IPv4 address. */
    private void locate() {
        byte[] buffer = new byte[256];
        while (!locator.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                locator.receive(request);
                byte[] ip = address.getAddress();
                byte[] reply = new Wire.Out().vi(0).vi(GAME_PORT).vi(0).bytes(ip).array();
                locator.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Connection connection = new Connection(server.accept());
                connections.add(connection);
                daemon("GameServer-connection", connection::run);
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** How many connections the user is logged in on. */
    public int connections(int uid) {
        return online(uid).size();
    }

    /** The connections of a logged-in user. */
    List<Connection> online(int uid) {
        List<Connection> list = new ArrayList<>();
        for (Connection connection : connections) {
            if (connection.uid == uid) {
                list.add(connection);
            }
        }
        return list;
    }

    /** Sends a message to every connection of the user. */
    void send(int uid, int type, byte[] payload) {
        for (Connection connection : online(uid)) {
            connection.send(type, payload);
        }
    }

    /** Sends a message to every connection that listens to the group. */
    void sendToListeners(long groupNo, int type, byte[] payload) {
        for (Connection connection : connections) {
            if (connection.listening == groupNo) {
                connection.send(type, payload);
            }
        }
    }

    /** Plays the move for a player whose own app is not connected, as that app would send it. */
    public void play(long matchId, int uid, String uci) {
        synchronized (model) {
            Model.Game game = model.games.get(matchId);
            handlers.move(game, uid, (game.moves.size() % 2 == 0 ? game.whiteLeft : game.blackLeft) - 3000,
                    game.moves.size(), Model.move(uci));
        }
    }

    /** Tells the user that it has logged in elsewhere (id -16). */
    public void pushOtherLogin(int uid) {
        send(uid, -16, new byte[0]);
    }

    /** One client's connection. */
    class Connection {
        private final Socket socket;
        private final OutputStream out;
        /** The logged-in user, 0 before login. */
        volatile int uid;
        /** The group whose state pushes this connection listens to, or -1. */
        volatile long listening = -1;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The secret is all zeros, so frames go in clear both ways.
                send(0, new byte[]{0, 0, 0, 0});
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    int length = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16;
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    synchronized (model) {
                        handlers.handle(this, head[3], payload);
                    }
                }
            } catch (IOException e) {
                // closed
            } finally {
                connections.remove(this);
                close();
            }
        }

        synchronized void send(int type, byte[] payload) {
            try {
                byte[] frame = new byte[payload.length + 4];
                frame[0] = (byte) payload.length;
                frame[1] = (byte) (payload.length >> 8);
                frame[2] = (byte) (payload.length >> 16);
                frame[3] = (byte) type;
                System.arraycopy(payload, 0, frame, 4, payload.length);
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
