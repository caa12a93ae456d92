/*
 * Starts the stand-ins of this folder on one address: the object store and SMS service (HTTP,
 * port 9000) and the game server (UDP 3100, TCP 3101). The app finds them through the setting
 * tournament.stubs (README).
 */
package stubs;

import java.io.IOException;

public class Stubs {
    public final SmsService sms = new SmsService();
    public final HttpStub http;
    public final GameServer game;

    public Stubs(String host) throws IOException {
        http = new HttpStub(host, 9000, sms);
        game = new GameServer(host, sms);
    }

    public Stubs start() throws IOException {
        http.start();
        game.start();
        return this;
    }

    public void stop() {
        http.stop();
        game.stop();
    }
}
