/*
 * Part of the game server stand-in: its users, clubs, events, joins and games, in memory, seeded
 * with a small data set of its own, and the blobs the app decodes from them.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model {
    /** A submitted verification; state 1 pending, 2 verified, 3 refused. */
    public static class Verify {
        public String country, phone, name, idCode, feedback = "";
        public int club, idType, level, state;
        public long tag;
    }

    public static class User {
        public final int uid;
        public String key;
        public String name;
        /** 0x1 icon, 0x100 sex (male), 0x200 verified, 0x400 admin. */
        public int flags;
        /** yyyyMMdd, 0 unknown. */
        public int bron;
        public int level;
        public int club;
        public int score = 1200;
        public int tag = 1;
        public int clubTag = 1;
        public Verify verify;

        User(int uid, String key, String name) {
            this.uid = uid;
            this.key = key;
            this.name = name;
        }

        byte[] blob(Model model) {
            Wire.Out out = new Wire.Out().vi(flags).str(name).vi(bron).vi(level).vi(club);
            return out.bytes(model.userClubs(uid)).array();
        }
    }

    public static class Club {
        public final int id;
        public int type;
        public String name;
        public int city;
        public int owner;
        public String phone = "", address = "", describe = "";
        public int tag = 1;
        public int memberTag = 1;
        /** uid → role: 0 applicant, 1 member, 2 manager, 3 owner. */
        public final Map<Integer, Integer> members = new LinkedHashMap<>();

        Club(int id, int type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }

        byte[] blob() {
            return new Wire.Out().vi(type).str(name).vi(0).vi(city).vi(owner).str(phone).str(address).str(describe).array();
        }
    }

    public static class Match {
        public final long id;
        public final int white, black;
        /** Low four bits: 0 not started, 1 in play, 2 white won, 3 black won, 4 draw; 0x10/0x20 white/black ready, kept once played. */
        public int state;

        Match(long id, int white, int black, int state) {
            this.id = id;
            this.white = white;
            this.black = black;
            this.state = state;
        }
    }

    public static class Group {
        public final long no;
        public final Event event;
        public String name;
        /** In cents. */
        public int price;
        public int time = 15, add = 10;
        public int sex = 3;
        public int minBron = -1, maxBron = -1, minLevel = -1, maxLevel = -1, minScore = -1, maxScore = -1;
        public int[] clubs = new int[0];
        public int variant, pairing;
        public final List<Integer> players = new ArrayList<>();
        public final List<Long> roundIds = new ArrayList<>();
        /** Start of each round, in seconds. */
        public final List<Long> roundStarts = new ArrayList<>();
        /** The pairings of each round, by round id. */
        public final Map<Long, List<Match>> pairings = new LinkedHashMap<>();
        /** The live round and its state: 0 getting ready, 1 playing, 2 over. */
        public int round, roundState;
        public int roundTag = 1, stateTag = 1, resultTag = 1;

        public Group(long no, Event event, String name) {
            this.no = no;
            this.event = event;
            this.name = name;
        }

        public List<Match> liveMatches() {
            List<Match> live = round < roundIds.size() ? pairings.get(roundIds.get(round)) : null;
            return live == null ? new ArrayList<Match>() : live;
        }
    }

    public static class Event {
        public final long id;
        public final int club;
        public String name, description;
        /** In seconds. */
        public long start, end;
        public int prepare = 600;
        public final List<Group> groups = new ArrayList<>();
        public int tag = 1;

        public Event(long id, int club, String name, String description) {
            this.id = id;
            this.club = club;
            this.name = name;
            this.description = description;
        }

        byte[] blob() {
            Wire.Out out = new Wire.Out().str(name).str(description).vl(start).vl(end).vi(prepare).vi(groups.size());
            for (Group g : groups) {
                out.vl(g.no).str(g.name).vi(g.price).vi(g.time).vi(g.add).vi(g.sex).vi(g.minBron).vi(g.maxBron)
                        .vi(g.minLevel).vi(g.maxLevel).vi(g.minScore).vi(g.maxScore).vi(g.clubs.length);
                for (int c : g.clubs) {
                    out.vi(c);
                }
            }
            for (Group g : groups) {
                out.vi(g.variant).vi(g.pairing);
            }
            return out.array();
        }
    }

    /** A game of a match: its moves (16-bit move values) and both clocks, in milliseconds. */
    public static class Game {
        public final Match match;
        public final Group group;
        public final List<Integer> moves = new ArrayList<>();
        public long whiteLeft, blackLeft;
        public int result, reason;
        public int tag = 1;

        Game(Match match, Group group) {
            this.match = match;
            this.group = group;
            whiteLeft = blackLeft = group.time * 60000L;
        }
    }

    /** The app's move value of a move such as "e2e4": from and to with their ranks flipped. */
    public static int move(String uci) {
        int from = (uci.charAt(0) - 'a') + (uci.charAt(1) - '1') * 8;
        int to = (uci.charAt(2) - 'a') + (uci.charAt(3) - '1') * 8;
        return (from ^ 56) | (to ^ 56) << 6;
    }

    public static class Join {
        public final long gid;
        public final int uid;
        public final Group group;

        public Join(long gid, int uid, Group group) {
            this.gid = gid;
            this.uid = uid;
            this.group = group;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Club> clubs = new LinkedHashMap<>();
    public final Map<Long, Event> events = new LinkedHashMap<>();
    public final List<Join> joins = new ArrayList<>();
    public final List<String> feedback = new ArrayList<>();
    /** Games by match id. */
    public final Map<Long, Game> games = new LinkedHashMap<>();
    /** The public list of each club, 0 being the global list. */
    public final Map<Integer, List<Long>> publicLists = new LinkedHashMap<>();
    public int publicTag = 1;
    private int nextUid = 1001;
    private long nextId = 5000;

    Model() {
        long now = System.currentTimeMillis() / 1000;
        User teacher = addUser("PH86/13800000001", "张老师", 0x300, 19800312, 16);
        User li = addUser("PH86/13800000002", "李明", 0x300, 20080521, 9);
        User wang = addUser("PH86/13800000003", "王芳", 0x200, 20090817, 8);
        User zhao = addUser("PH86/13800000004", "赵强", 0x300, 20071102, 10);
        addUser("PH86/13800000005", "陈静", 0x200, 20100205, 6);
        teacher.score = 2050;
        li.score = 1560;
        wang.score = 1490;
        zhao.score = 1610;

        Club club = new Club(1, 0, "星河国际象棋俱乐部");
        club.city = 110100;
        club.owner = teacher.uid;
        club.phone = "010-62000000";
        club.address = "北京市海淀区中关村大街1号";
        club.describe = "面向青少年的国际象棋俱乐部，每月举办俱乐部月赛。";
        clubs.put(club.id, club);
        Club school = new Club(2, 1, "实验小学棋社");
        school.city = 310100;
        school.owner = teacher.uid;
        school.describe = "实验小学的国际象棋兴趣社团。";
        clubs.put(school.id, school);
        club.members.put(teacher.uid, 3);
        club.members.put(li.uid, 2);
        club.members.put(wang.uid, 1);
        club.members.put(zhao.uid, 1);
        school.members.put(teacher.uid, 3);
        school.members.put(wang.uid, 1);
        teacher.club = li.club = wang.club = zhao.club = club.id;

        Event open = new Event(101, 0, "冬季公开赛", "面向所有棋手的冬季公开赛，分公开组和少儿组。");
        open.start = now + 2 * 86400;
        open.end = now + 3 * 86400;
        Group free = new Group(1011, open, "公开组");
        Group paid = new Group(1012, open, "少儿组");
        paid.price = 5000;
        paid.maxBron = -1;
        for (Group g : new Group[]{free, paid}) {
            g.roundIds.add(nextId++);
            g.roundStarts.add(open.start);
            g.roundIds.add(nextId++);
            g.roundStarts.add(open.start + 7200);
            open.groups.add(g);
        }
        events.put(open.id, open);

        Event monthly = new Event(102, club.id, "俱乐部月赛", "俱乐部成员的每月比赛。");
        monthly.start = now - 3600;
        monthly.end = now + 86400;
        Group group = new Group(1021, monthly, "成人组");
        monthly.groups.add(group);
        group.players.add(teacher.uid);
        group.players.add(li.uid);
        group.players.add(wang.uid);
        group.players.add(zhao.uid);
        long round1 = nextId++, round2 = nextId++;
        group.roundIds.add(round1);
        group.roundStarts.add(monthly.start);
        group.roundIds.add(round2);
        group.roundStarts.add(now + 1800);
        List<Match> first = new ArrayList<>();
        first.add(new Match(nextId++, teacher.uid, li.uid, 2));
        first.add(new Match(nextId++, wang.uid, zhao.uid, 4));
        group.pairings.put(round1, first);
        finished(first.get(0), group, 1, 1, "e2e4 e7e5 d1h5 b8c6 f1c4 g8f6 h5f7");
        finished(first.get(1), group, 3, 9, "g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1 f6g8");
        List<Match> second = new ArrayList<>();
        second.add(new Match(nextId++, li.uid, wang.uid, 0));
        second.add(new Match(nextId++, zhao.uid, teacher.uid, 0));
        group.pairings.put(round2, second);
        group.round = 1;
        group.roundState = 0;
        events.put(monthly.id, monthly);
        for (User u : new User[]{teacher, li, wang, zhao}) {
            joins.add(new Join(nextId++, u.uid, group));
        }

        List<Long> global = new ArrayList<>();
        global.add(open.id);
        publicLists.put(0, global);
        List<Long> clubList = new ArrayList<>();
        clubList.add(monthly.id);
        publicLists.put(club.id, clubList);
    }

    private void finished(Match match, Group group, int result, int reason, String moves) {
        Game game = new Game(match, group);
        for (String m : moves.split(" ")) {
            game.moves.add(move(m));
        }
        game.result = result;
        game.reason = reason;
        match.state |= 0x30;
        games.put(match.id, game);
    }

    /** The game of a match in play, started on first use. */
    public Game game(long matchId) {
        Game game = games.get(matchId);
        if (game == null) {
            for (Event event : events.values()) {
                for (Group group : event.groups) {
                    for (List<Match> round : group.pairings.values()) {
                        for (Match m : round) {
                            if (m.id == matchId && (m.state & 0xf) == 1) {
                                game = new Game(m, group);
                                games.put(matchId, game);
                            }
                        }
                    }
                }
            }
        }
        return game;
    }

    private User addUser(String key, String name, int flags, int bron, int level) {
        User user = new User(users.size() + 1, key, name);
        user.flags = flags;
        user.bron = bron;
        user.level = level;
        users.put(user.uid, user);
        return user;
    }

    /** The user with this login key, made on its first login. */
    User userOf(String key) {
        for (User user : users.values()) {
            if (key.equals(user.key)) {
                return user;
            }
        }
        User user = new User(nextUid++, key, "棋手" + key.substring(Math.max(0, key.length() - 4)));
        users.put(user.uid, user);
        return user;
    }

    public long newId() {
        return nextId++;
    }

    /** The user's clubs as the app reads them: count, then club and role pairs. */
    byte[] userClubs(int uid) {
        List<int[]> list = new ArrayList<>();
        for (Club club : clubs.values()) {
            Integer role = club.members.get(uid);
            if (role != null) {
                list.add(new int[]{club.id, role});
            }
        }
        Wire.Out out = new Wire.Out().vi(list.size());
        for (int[] pair : list) {
            out.vi(pair[0]).vi(pair[1]);
        }
        return out.array();
    }

    public Group group(long no) {
        for (Event event : events.values()) {
            for (Group group : event.groups) {
                if (group.no == no) {
                    return group;
                }
            }
        }
        return null;
    }

    /** The match of this round table id, or null. */
    List<Match> roundMatches(long roundId) {
        for (Event event : events.values()) {
            for (Group group : event.groups) {
                if (group.pairings.containsKey(roundId)) {
                    return group.pairings.get(roundId);
                }
            }
        }
        return null;
    }

    static byte[] matchList(List<Match> matches) {
        Wire.Out out = new Wire.Out().vi(matches.size());
        for (Match m : matches) {
            out.vl(m.id).vi(m.white).vi(m.black).vi(m.state);
        }
        return out.array();
    }

    /**
     * Scores of the group's players from the finished games, in hundredths: 100 a win, 50 a draw;
     * the second score is the sum of the opponents' scores.
     */
    byte[] results(Group group) {
        Map<Integer, int[]> rows = new LinkedHashMap<>();
        for (int uid : group.players) {
            rows.put(uid, new int[6]);
        }
        for (List<Match> round : group.pairings.values()) {
            for (Match m : round) {
                int result = m.state & 0xf;
                if (result < 2 || !rows.containsKey(m.white) || !rows.containsKey(m.black)) {
                    continue;
                }
                int[] w = rows.get(m.white), b = rows.get(m.black);
                if (result == 2) {
                    w[0] += 100;
                    w[3]++;
                    b[4]++;
                } else if (result == 3) {
                    b[0] += 100;
                    b[3]++;
                    w[4]++;
                } else {
                    w[0] += 50;
                    b[0] += 50;
                    w[5]++;
                    b[5]++;
                }
            }
        }
        for (List<Match> round : group.pairings.values()) {
            for (Match m : round) {
                if ((m.state & 0xf) >= 2 && rows.containsKey(m.white) && rows.containsKey(m.black)) {
                    rows.get(m.white)[1] += rows.get(m.black)[0];
                    rows.get(m.black)[1] += rows.get(m.white)[0];
                }
            }
        }
        Wire.Out out = new Wire.Out().vi(rows.size());
        for (Map.Entry<Integer, int[]> row : rows.entrySet()) {
            int[] r = row.getValue();
            out.vi(row.getKey()).vi(r[0]).vi(r[1]).vi(r[3]).vi(r[4]).vi(r[5]);
        }
        return out.array();
    }
}
