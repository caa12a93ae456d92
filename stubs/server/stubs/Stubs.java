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

    public Stubs start() throws Exception {
        // The event pages and the club list the app reads from the public bucket.
        for (Model.Event event : game.model.events.values()) {
            String page = "<h3>" + event.name + "</h3><p>" + event.description + "</p>";
            http.putObject("garlevel-public", "event/" + event.id + ".html", page.getBytes("UTF-8"), "text/html");
        }
        StringBuilder clubs = new StringBuilder("{");
        for (Model.Club club : game.model.clubs.values()) {
            clubs.append(clubs.length() > 1 ? "," : "").append('"').append(club.id).append("\":\"").append(club.name).append('"');
        }
        http.putObject("garlevel-public", "clubs.json", clubs.append('}').toString().getBytes("UTF-8"), "application/json");
        http.start();
        game.start();
        return this;
    }

    public void stop() {
        http.stop();
        game.stop();
    }
}
