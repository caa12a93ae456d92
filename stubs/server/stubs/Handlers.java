/*
 * Part of the game server stand-in: what it answers to each message the app sends.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

class Handlers {
    private final GameServer server;
    private final Model model;

    Handlers(GameServer server) {
        this.server = server;
        model = server.model;
    }

    void handle(GameServer.Connection c, int type, byte[] payload) {
        Wire.In in = new Wire.In(payload);
        switch (type) {
            case 1:
                login(c, in);
                break;
            case 2:
                c.send(2, new byte[0]);
                break;
            case 4:
                query(c, in);
                break;
            case 5:
                if (in.vi() == 0x64) {
                    privateList(c, in);
                }
                break;
            case 8:
                command(c, in);
                break;
            case 64:
                profile(c, in);
                break;
            case 66:
                club(c, in);
                break;
            case 9: {
                long gid = in.vl();
                if (model.game(gid) != null) {
                    c.send(9, new Wire.Out().vl(gid).array());
                }
                break;
            }
            case 11:
                load(c, in.vl(), in.vi(), in);
                break;
            case 12:
                play(c, in.vl(), in);
                break;
            case 48:
                String cookie = in.str();
                c.listening = cookie.startsWith("GroupListen") ? Long.parseLong(cookie.substring(11)) : -1;
                break;
            case 49:
                c.listening = -1;
                break;
            default:
                break;
        }
    }

    /** id 1: the key is "PH<country>/<phone>", the token the SMS code. */
    private void login(GameServer.Connection c, Wire.In in) {
        in.vi();
        in.vi();
        in.vi();
        String key = in.str();
        String token = in.str();
        int slash = key.indexOf('/');
        boolean valid = key.startsWith("PH") && slash > 2
                && server.sms.verify(key.substring(2, slash), key.substring(slash + 1), token);
        if (!valid) {
            c.send(1, new Wire.Out().vi(0).vi(468).str("验证码错误").array());
            return;
        }
        Model.User user = model.userOf(key);
        for (GameServer.Connection other : server.online(user.uid)) {
            if (other != c) {
                other.send(-16, new byte[0]);
                other.uid = 0;
            }
        }
        c.uid = user.uid;
        c.send(1, new Wire.Out().vi(user.uid).array());
    }

    /** id 4: queries, answered with the data when the client's tag is not the current one. */
    private void query(GameServer.Connection c, Wire.In in) {
        int sub = in.vi();
        switch (sub) {
            case 0x64: {
                int uid = in.vi();
                int tag = in.vi();
                Model.User user = model.users.get(uid);
                Wire.Out out = new Wire.Out().vi(100).vi(uid);
                if (user == null || user.tag == tag) {
                    out.vi(0);
                } else {
                    out.vi(user.tag).bytes(user.blob(model));
                }
                c.send(4, out.array());
                break;
            }
            case 0x69: {
                int club = in.vi();
                int tag = in.vi();
                List<Long> list = model.publicLists.get(club);
                Wire.Out out = new Wire.Out().vi(105).vi(club);
                if (list == null || tag == model.publicTag) {
                    out.vi(list == null ? -1 : 0);
                } else {
                    out.vi(model.publicTag).vi(list.size());
                    for (long id : list) {
                        out.vl(id).vi(model.events.get(id).tag);
                    }
                }
                c.send(4, out.array());
                break;
            }
            case 0x6A: {
                long id = in.vl();
                int tag = in.vi();
                Model.Event event = model.events.get(id);
                Wire.Out out = new Wire.Out().vi(106).vl(id);
                if (event == null || event.tag == tag) {
                    out.vi(0);
                } else {
                    out.vi(event.tag).bytes(event.blob());
                }
                c.send(4, out.array());
                break;
            }
            case 0x6B:
                c.send(4, state(in.vl(), in.vl()));
                break;
            case 0x6C: {
                long no = in.vl();
                long tag = in.vl();
                Model.Group group = model.group(no);
                Wire.Out out = new Wire.Out().vi(108).vl(no);
                if (group == null || group.roundTag == tag) {
                    out.vl(0);
                } else {
                    out.vl(group.roundTag).vi(group.roundIds.size());
                    for (int i = 0; i < group.roundIds.size(); i++) {
                        out.vl(group.roundIds.get(i)).vl(group.roundStarts.get(i));
                    }
                }
                c.send(4, out.array());
                break;
            }
            case 0x6E: {
                long roundId = in.vl();
                long tag = in.vl();
                List<Model.Match> matches = model.roundMatches(roundId);
                Wire.Out out = new Wire.Out().vi(110).vl(roundId);
                if (matches == null || tag == 1) {
                    out.vl(0);
                } else {
                    out.vl(1).bytes(Model.matchList(matches));
                }
                c.send(4, out.array());
                break;
            }
            case 0x6F: {
                long no = in.vl();
                long tag = in.vl();
                Model.Group group = model.group(no);
                Wire.Out out = new Wire.Out().vi(111).vl(no);
                if (group == null || group.resultTag == tag) {
                    out.vl(0);
                } else {
                    out.vl(group.resultTag).bytes(model.results(group));
                }
                c.send(4, out.array());
                break;
            }
            case 0x96: {
                int cid = in.vi();
                int tag = in.vi();
                Model.Club club = model.clubs.get(cid);
                Wire.Out out = new Wire.Out().vi(150).vi(cid);
                if (club == null || club.tag == tag) {
                    out.vi(0);
                } else {
                    out.vi(club.tag).bytes(club.blob());
                }
                c.send(4, out.array());
                break;
            }
            case 0x97: {
                int cid = in.vi();
                int tag = in.vi();
                Model.Club club = model.clubs.get(cid);
                Wire.Out out = new Wire.Out().vi(151).vi(cid);
                if (club == null || club.memberTag == tag) {
                    out.vi(0);
                } else {
                    out.vi(club.memberTag).vi(club.members.size());
                    for (java.util.Map.Entry<Integer, Integer> m : club.members.entrySet()) {
                        out.vi(m.getKey()).vi(m.getValue());
                    }
                }
                c.send(4, out.array());
                break;
            }
            case 0x99: {
                int cid = in.vi();
                int tag = in.vi();
                Model.Club club = model.clubs.get(cid);
                Wire.Out out = new Wire.Out().vi(153).vi(cid);
                if (club == null || club.memberTag == tag) {
                    out.vi(0);
                } else {
                    List<Integer> members = new ArrayList<>();
                    for (java.util.Map.Entry<Integer, Integer> m : club.members.entrySet()) {
                        if (m.getValue() > 0) {
                            members.add(m.getKey());
                        }
                    }
                    out.vi(club.memberTag).vi(members.size());
                    for (int uid : members) {
                        out.vi(uid).vi(model.users.get(uid).score);
                    }
                }
                c.send(4, out.array());
                break;
            }
            case 0xC8: {
                long gid = in.vl();
                Model.Game game = model.games.get(gid);
                Wire.Out out = new Wire.Out().vi(200).vl(gid);
                if (game == null || game.result == 0) {
                    out.vi(0);
                } else {
                    Model.User w = model.users.get(game.match.white), b = model.users.get(game.match.black);
                    out.vi(game.tag).vi(game.group.time).vi(game.group.add).vi(game.result).vi(game.reason).vi(0)
                            .vi(w.uid).vi(w.score).vi(b.uid).vi(b.score).vi(game.moves.size());
                    for (int m : game.moves) {
                        out.s16(m);
                    }
                    out.vi(game.group.variant);
                }
                c.send(4, out.array());
                break;
            }
            case 0x98: {
                int uid = in.vi();
                Model.User user = model.users.get(uid);
                Wire.Out out = new Wire.Out().vi(152).vi(uid).vi(user == null ? 0 : user.clubTag);
                c.send(4, out.bytes(model.userClubs(uid)).array());
                break;
            }
            default:
                break;
        }
    }

    /** id 11: the whole game (type 0) or the moves to resynchronise with (type 1). */
    private void load(GameServer.Connection c, long gid, int type, Wire.In in) {
        Model.Game game = model.games.get(gid);
        if (game == null) {
            return;
        }
        Wire.Out out = new Wire.Out().vl(gid).vi(type);
        if (type == 0) {
            int host = c.uid == game.match.white ? 0 : c.uid == game.match.black ? 1 : 2;
            Model.User w = model.users.get(game.match.white), b = model.users.get(game.match.black);
            out.vi(game.group.variant).vi(game.group.time).vi(game.group.add).vi(game.tag).vi(host).vi(0)
                    .vi(w.uid).vi(w.score).vi(game.whiteLeft / 100).vi(b.uid).vi(b.score).vi(game.blackLeft / 100);
        } else {
            boolean whiteToMove = game.moves.size() % 2 == 0;
            out.vi(game.tag).vi((whiteToMove ? game.blackLeft : game.whiteLeft) / 100).vi(0);
        }
        out.vi(game.moves.size());
        for (int m : game.moves) {
            out.s16(m);
        }
        c.send(11, out.array());
    }

    /** id 12: a move, resigning, draws, a flag fall or a message in a game. */
    private void play(GameServer.Connection c, long gid, Wire.In in) {
        Model.Game game = model.games.get(gid);
        if (game == null || game.result != 0) {
            return;
        }
        int type = in.vi();
        boolean white = c.uid == game.match.white;
        switch (type) {
            case 0:
                move(game, c.uid, in.vi() * 100L, in.vi(), in.s16());
                break;
            case 1:
                end(game, white ? 2 : 1, 3);
                break;
            case 2:
                end(game, 3, 7 + in.vi());
                break;
            case 4:
                end(game, white ? 2 : 1, 2);
                break;
            case 5: {
                in.vi();
                int mid = in.vi();
                String text = in.str();
                int opponent = white ? game.match.black : game.match.white;
                server.send(opponent, 12, new Wire.Out().vl(gid).vi(5).vi(c.uid).vi(mid).str(text).array());
                break;
            }
            default:
                break;
        }
    }

    /** Plays a move of the player, with the time it has left, and tells both players. */
    void move(Model.Game game, int uid, long left, int index, int move) {
        boolean whiteToMove = game.moves.size() % 2 == 0;
        if (index != game.moves.size() || uid != (whiteToMove ? game.match.white : game.match.black)) {
            return;
        }
        game.moves.add(move);
        if (whiteToMove) {
            game.whiteLeft = left;
        } else {
            game.blackLeft = left;
        }
        byte[] relay = new Wire.Out().vl(game.match.id).vi(0).vi(left / 100).vi(index).s16(move).array();
        server.send(game.match.white, 12, relay);
        server.send(game.match.black, 12, relay);
    }

    /** Ends the game with a result (1 white won, 2 black won, 3 draw) and its reason. */
    void end(Model.Game game, int result, int reason) {
        game.result = result;
        game.reason = reason;
        // Both players were there: the presence bits stay on the played match.
        game.match.state = (result + 1) | 0x30;
        game.group.stateTag++;
        game.group.resultTag++;
        byte[] over = new Wire.Out().vl(game.match.id).vi(10).vi(result).vi(reason).array();
        server.send(game.match.white, 12, over);
        server.send(game.match.black, 12, over);
        server.sendToListeners(game.group.no, 8, new Wire.Out().vi(153).vi(0).vl(game.match.id).vi(game.match.state).array());
        // The round is over once all its games are.
        boolean roundOver = true;
        for (Model.Match m : game.group.liveMatches()) {
            roundOver &= (m.state & 0xf) >= 2;
        }
        if (roundOver && game.group.roundState != 2) {
            game.group.roundState = 2;
            server.sendToListeners(game.group.no, 8, new Wire.Out().vi(153).vi(1).vl(game.group.no)
                    .vi(game.group.round).vi(game.group.roundState).array());
        }
    }

    /** id 64: verification and the avatar. */
    private void profile(GameServer.Connection c, Wire.In in) {
        Model.User user = model.users.get(c.uid);
        if (user == null) {
            return;
        }
        switch (in.vi()) {
            case 0x69: {
                Model.Verify verify = new Model.Verify();
                verify.country = in.str();
                verify.phone = in.str();
                verify.club = in.vi();
                verify.name = in.str();
                verify.idType = in.vi();
                verify.idCode = in.str();
                verify.level = in.vi();
                verify.state = 1;
                verify.tag = user.verify == null ? 1 : user.verify.tag + 1;
                user.verify = verify;
                c.send(64, new Wire.Out().vi(105).vi(0).str("").array());
                break;
            }
            case 0x6A: {
                long tag = in.vl();
                Model.Verify v = user.verify;
                Wire.Out out = new Wire.Out().vi(106);
                if (v == null || v.tag == tag) {
                    out.vl(0);
                } else {
                    out.vl(v.tag).vi(v.state).str(v.country).str(v.phone).vi(v.club).str(v.name).vi(v.idType)
                            .str(v.idCode).vi(v.level).str(v.feedback);
                }
                c.send(64, out.array());
                break;
            }
            case 0x6B:
                user.flags |= 0x1;
                user.tag++;
                c.send(64, new Wire.Out().vi(107).array());
                break;
            default:
                break;
        }
    }

    /** id 66: club search, joining, leaving and roles. */
    private void club(GameServer.Connection c, Wire.In in) {
        int sub = in.vi();
        switch (sub) {
            case 1: {
                String text = in.str().replace("%", "");
                List<Integer> found = new ArrayList<>();
                for (Model.Club club : model.clubs.values()) {
                    if (!text.isEmpty() && club.name.contains(text)) {
                        found.add(club.id);
                    }
                }
                Wire.Out out = new Wire.Out().vi(1).vi(found.size());
                for (int cid : found) {
                    out.vi(cid);
                }
                c.send(66, out.array());
                break;
            }
            case 2: {
                int cid = in.vi();
                Model.Club club = model.clubs.get(cid);
                String ret = club == null ? "没有这个俱乐部" : club.members.containsKey(c.uid) ? "已经申请过了" : "succ";
                if (ret.equals("succ")) {
                    club.members.put(c.uid, 0);
                    changed(club, c.uid);
                }
                c.send(66, new Wire.Out().vi(2).vi(cid).vi(c.uid).str(ret).array());
                break;
            }
            case 3: {
                int cid = in.vi();
                int uid = in.vi();
                Model.Club club = model.clubs.get(cid);
                String ret = club == null || !club.members.containsKey(uid) ? "不是成员"
                        : uid != c.uid && role(club, c.uid) < 2 ? "没有权限" : "succ";
                if (ret.equals("succ")) {
                    club.members.remove(uid);
                    changed(club, uid);
                }
                c.send(66, new Wire.Out().vi(3).vi(cid).vi(uid).str(ret).array());
                break;
            }
            case 170:
                createEvent(c, in);
                break;
            case 4: {
                int cid = in.vi();
                int uid = in.vi();
                int role = in.vi();
                Model.Club club = model.clubs.get(cid);
                String ret = club == null || !club.members.containsKey(uid) ? "不是成员"
                        : role(club, c.uid) < 2 || role >= role(club, c.uid) ? "没有权限" : "succ";
                if (ret.equals("succ")) {
                    club.members.put(uid, role);
                    changed(club, uid);
                }
                c.send(66, new Wire.Out().vi(4).vi(cid).vi(uid).vi(role).str(ret).array());
                break;
            }
            default:
                break;
        }
    }

    /** 66/170: a club manager's new event, listed in the club's public list once stored. */
    private void createEvent(GameServer.Connection c, Wire.In in) {
        long id = in.vl();
        int cid = in.vi();
        Model.Club club = model.clubs.get(cid);
        Model.Event event = new Model.Event(id, cid, in.str(), in.str());
        event.start = in.vl();
        event.end = in.vl();
        event.prepare = in.vi();
        int groups = in.vi();
        for (int i = 0; i < groups; i++) {
            Model.Group group = new Model.Group(model.newId(), event, in.str());
            group.price = in.vi();
            group.sex = in.vi();
            group.time = in.vi();
            group.add = in.vi();
            group.minBron = in.vi();
            group.maxBron = in.vi();
            group.minLevel = in.vi();
            group.maxLevel = in.vi();
            group.minScore = in.vi();
            group.maxScore = in.vi();
            int rounds = in.vi();
            for (int r = 0; r < rounds; r++) {
                group.roundIds.add(model.newId());
                group.roundStarts.add(in.vl());
            }
            event.groups.add(group);
        }
        for (Model.Group group : event.groups) {
            group.variant = in.vi();
            group.pairing = in.vi();
        }
        String result = club == null || role(club, c.uid) < 2 ? "没有权限" : model.events.containsKey(id) ? "赛事已存在" : "succ";
        if (result.equals("succ")) {
            model.events.put(id, event);
            model.publicLists.computeIfAbsent(cid, k -> new ArrayList<>()).add(id);
            model.publicTag++;
        }
        c.send(66, new Wire.Out().vi(170).vl(id).vi(cid).str(result).array());
    }

    private static int role(Model.Club club, int uid) {
        Integer role = club.members.get(uid);
        return role == null ? -1 : role;
    }

    /** A club's members changed, and with them the user's club list. */
    private void changed(Model.Club club, int uid) {
        club.memberTag++;
        Model.User user = model.users.get(uid);
        if (user != null) {
            user.clubTag++;
            user.tag++;
        }
    }

    /** 4/107: the live round of a group, its state and pairings; -1 before the group has rounds. */
    byte[] state(long no, long tag) {
        Model.Group group = model.group(no);
        Wire.Out out = new Wire.Out().vi(107).vl(no);
        if (group == null || group.roundIds.isEmpty()) {
            return out.vl(-1).array();
        }
        if (group.stateTag == tag) {
            return out.vl(0).array();
        }
        return out.vl(group.stateTag).vi(group.round).vi(group.roundState).bytes(Model.matchList(group.liveMatches())).array();
    }

    /** 5/100: the user's joins with min < gid < max, newest first, ten at most. */
    private void privateList(GameServer.Connection c, Wire.In in) {
        long max = in.vl();
        long min = in.vl();
        List<Model.Join> list = new ArrayList<>();
        for (Model.Join join : model.joins) {
            if (join.uid == c.uid && join.gid < max && join.gid > min) {
                list.add(0, join);
            }
        }
        // A page at a time; the app asks for the older ones as the user pulls up.
        if (list.size() > 10) {
            list = new ArrayList<>(list.subList(0, 10));
        }
        Wire.Out out = new Wire.Out().vi(100).vl(max).vl(min).vi(list.size());
        for (Model.Join join : list) {
            out.vl(join.gid).vl(join.group.event.id).vl(join.group.no);
        }
        c.send(5, out.array());
    }

    /** id 8: commands. */
    private void command(GameServer.Connection c, Wire.In in) {
        int sub = in.vi();
        switch (sub) {
            case 0x96: {
                long no = in.vl();
                int channel = in.vi();
                join(c, no, channel);
                break;
            }
            case 0x97:
            case 0x98:
                ready(c, in.vl(), sub == 0x97);
                break;
            case 2:
                c.send(8, new Wire.Out().vi(2).vl(model.newId()).str(in.str()).array());
                break;
            case 0x91:
                model.feedback.add(in.str());
                break;
            case 0xC9: {
                int uid = in.vi();
                Model.User user = model.users.get(uid);
                c.send(8, new Wire.Out().vi(201).vi(uid).vi(user == null ? 0 : user.score).array());
                break;
            }
            default:
                break;
        }
    }

    /** 8/150: a free group is joined at once; a paid one gets a charge, and no join until paid. */
    private void join(GameServer.Connection c, long no, int channel) {
        Model.Group group = model.group(no);
        if (group == null) {
            c.send(8, new Wire.Out().vi(150).vl(no).vi(-1).str("没有这个组别").array());
            return;
        }
        for (Model.Join join : model.joins) {
            if (join.uid == c.uid && join.group == group) {
                c.send(8, new Wire.Out().vi(150).vl(group.event.id).vi(-2).str("已经报名").array());
                return;
            }
        }
        if (group.price > 0) {
            String charge = "{\"id\":\"ch_" + model.newId() + "\",\"amount\":" + group.price
                    + ",\"channel\":\"" + (channel == 10 ? "wx" : "alipay") + "\",\"subject\":\"" + group.name + "\"}";
            c.send(-80, new Wire.Out().str(charge).array());
            return;
        }
        model.joins.add(new Model.Join(model.newId(), c.uid, group));
        group.players.add(c.uid);
        group.resultTag++;
        c.send(8, new Wire.Out().vi(150).vl(group.event.id).vi(0).str("").array());
    }

    /** 8/151 and 8/152: ready or not for the user's match in the group's live round. */
    private void ready(GameServer.Connection c, long no, boolean ready) {
        Model.Group group = model.group(no);
        int reply = ready ? 151 : 152;
        Model.Match match = null;
        if (group != null) {
            for (Model.Match m : group.liveMatches()) {
                if (m.white == c.uid || m.black == c.uid) {
                    match = m;
                }
            }
        }
        if (match == null || group.roundState != 0) {
            c.send(8, new Wire.Out().vi(reply).vl(no).vi(-1).str("现在不能准备").array());
            return;
        }
        int bit = match.white == c.uid ? 0x10 : 0x20;
        match.state = ready ? match.state | bit : match.state & ~bit;
        group.stateTag++;
        c.send(8, new Wire.Out().vi(reply).vl(no).vi(0).str("").array());
        server.sendToListeners(no, 8, new Wire.Out().vi(153).vi(0).vl(match.id).vi(match.state).array());
    }
}
