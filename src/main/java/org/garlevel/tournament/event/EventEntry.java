/*
 * Holds one tournament event and its groups, and converts it between a compact binary form, JSON,
 * and derived values such as image URLs, state and latest finish time. setData decodes the binary
 * form into the event fields and a fresh group list. event2Json/json2Event and
 * group2Json/json2Group map fields to named JSON keys. The two formats carry different fields: the
 * binary form has group numbers and club lists but no id or rounds; the JSON form has id, rounds,
 * sponsor and release but no tag, group numbers or clubs. Equality for both EventEntry and Group
 * rests on one long number.
 */
package org.garlevel.tournament.event;

import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.net.refresh.RefreshEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.garlevel.tournament.util.OSSUtil;
import org.garlevel.tournament.util.ServerSetting;

public class EventEntry extends RefreshEntry {
    /**
     * Format pattern with one %s slot; the image and description getters fill it with the id plus
     * a suffix.
     */
    private static final String URL = ServerSetting.bucketUrl("http://static.example/event/%s", OSSUtil.BUCKET_PUBLIC);

    private long id;
    private int tag;
    private String name = "";
    private String description = "";
    private long startTime;
    private long endTime;
    /**
     * Milliseconds; defaults to five minutes, and setData replaces it with a seconds value times
     * 1000.
     */
    private int prepare = 5 * 60 * 1000;
    private List<Group> groups;

    private String sponsor = "";
    private String organizer = "";
    private String reward = "";
    private String attention = "";
    private boolean release;

    /**
     * Raw bytes last passed to setData, kept as given; no other setter updates it.
     */
    private byte[] data;

    /**
     * Returns the latest end among all rounds, never earlier than startTime; each round ends at
     * its start plus prepare plus its group's getRoundTime. E.g. prepare 300000 and a default
     * group (2800000) with a round at 1000000 give 4100000. Null groups or rounds lists are
     * skipped.
     */
    public long getLastTime() {
        long last = startTime;
        if (groups != null) {
            for (Group group : groups) {
                long time = prepare + group.getRoundTime();
                if (group.rounds != null) {
                    for (long round : group.rounds) {
                        last = Math.max(last, round + time);
                    }
                }
            }
        }

        return last;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * For id 7 the pattern is filled with 7B.jpg; the small image uses 7A.jpg and the description
     * 7.html.
     */
    public String getDisplayImageBigUrl() {
        return String.format(URL, id + "B.jpg");
    }

    public String getDisplayImageSmallUrl() {
        return String.format(URL, id + "A.jpg");
    }

    public String getDescriptionUrl() {
        return String.format(URL, id + ".html");
    }

    /**
     * Reads in a fixed order that must match the writer: name, description, start and end seconds,
     * prepare seconds, group count, each group's fields and club list, then variant and pairing
     * per group. Times are scaled from seconds to milliseconds. id, tag, sponsor, organizer,
     * reward, attention, release and rounds keep their old values. A negative count or one above
     * data.length throws IllegalArgumentException, leaving the entry partly updated.
     */
    public void setData(byte[] data) {
        this.data = data;
        ReadByteBuffer buffer = ReadByteBuffer.little(data);
        name = buffer.readString();
        description = buffer.readString();
        startTime = buffer.readVarLong() * 1000L;
        endTime = buffer.readVarLong() * 1000L;
        prepare = buffer.readVarInt() * 1000;
        // Capping counts at the byte length keeps a corrupt value from allocating a huge list or
        // array.
        int g = checkCount(buffer.readVarInt(), data.length);
        groups = new ArrayList<>(g);
        for (int i = 0; i < g; i++) {
            Group group = new Group();
            group.no = buffer.readVarLong();
            group.name = buffer.readString();
            group.price = buffer.readVarInt();
            group.time = buffer.readVarInt();
            group.add = buffer.readVarInt();
            group.sex = buffer.readVarInt();
            group.minBron = buffer.readVarInt();
            group.maxBron = buffer.readVarInt();
            group.minLevel = buffer.readVarInt();
            group.maxLevel = buffer.readVarInt();
            group.minScore = buffer.readVarInt();
            group.maxScore = buffer.readVarInt();
            group.clubs = new int[checkCount(buffer.readVarInt(), data.length)];
            for (int j = 0; j < group.clubs.length; j++) {
                group.clubs[j] = buffer.readVarInt();
            }

            groups.add(group);
        }

        // Variant and pairing come after all group records, so this second pass must follow the
        // first and keep the same group order.
        for (int i = 0; i < g; i++) {
            groups.get(i).setVariant(buffer.readVarInt());
            groups.get(i).setPairing(buffer.readVarInt());
        }

    }

    /**
     * Returns count unchanged when it lies in 0..limit inclusive; e.g. limit 40 accepts 40 and
     * rejects 41 and -1.
     */
    private static int checkCount(int count, int limit) {
        if (count < 0 || count > limit) {
            throw new IllegalArgumentException("Invalid count: " + count);
        }
        return count;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getPrepare() {
        return prepare;
    }

    public void setPrepare(int prepare) {
        this.prepare = prepare;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    /**
     * 0. end 1. not start 2. opening
     */
    public int getState() {
        // startTime is checked first, so a future start gives 1 whatever endTime is; when now
        // equals startTime or endTime exactly, the result is 2.
        long now = System.currentTimeMillis();
        return startTime > now ? 1 : endTime < now ? 0 : 2;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = sponsor;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public boolean isRelease() {
        return release;
    }

    public void setRelease(boolean release) {
        this.release = release;
    }

    @Override
    public boolean needReturn() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EventEntry entry = (EventEntry) o;

        // Compares by id only, so entries with the same id but different names are equal, e.g. in
        // list lookups.
        return id == entry.id;

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, as Long.hashCode does; id 0x100000005 gives 4.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * One group within an event with its entry limits; every min/max bound defaults to -1 and sex
     * defaults to 3.
     */
    public static class Group {
        private long no;
        private String name = "";
        private int pairing;
        private int variant;
        private int price = 1000;
        private int time = 15;
        private int add = 10;
        private int clubs[];
        private int sex = 3;
        private int minBron = -1;
        private int maxBron = -1;
        private int minLevel = -1;
        private int maxLevel = -1;
        private int minScore = -1;
        private int maxScore = -1;

        /**
         * Round start times; filled by json2Group and setRounds, never by setData.
         */
        private List<Long> rounds;

        /**
         * Two times the time minutes in milliseconds, plus add times 1000 times 100; the defaults
         * 15 and 10 give 1800000 + 1000000 = 2800000. From the 1000L factor on, the arithmetic is
         * in long.
         */
        public long getRoundTime() {
            return time * 60 * 1000L * 2 + add * 1000L * 100;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public long getNo() {
            return no;
        }

        public void setNo(long no) {
            this.no = no;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSex() {
            return sex;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public int getMinBron() {
            return minBron;
        }

        public void setMinBron(int minBron) {
            this.minBron = minBron;
        }

        public int getMaxBron() {
            return maxBron;
        }

        public void setMaxBron(int maxBron) {
            this.maxBron = maxBron;
        }

        public int getMinLevel() {
            return minLevel;
        }

        public void setMinLevel(int minLevel) {
            this.minLevel = minLevel;
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        public void setMaxLevel(int maxLevel) {
            this.maxLevel = maxLevel;
        }

        public int getMinScore() {
            return minScore;
        }

        public void setMinScore(int minScore) {
            this.minScore = minScore;
        }

        public int getMaxScore() {
            return maxScore;
        }

        public void setMaxScore(int maxScore) {
            this.maxScore = maxScore;
        }

        public int[] getClubs() {
            return clubs;
        }

        public void setClubs(int[] clubs) {
            this.clubs = clubs;
        }

        public List<Long> getRounds() {
            return rounds;
        }

        public void setRounds(List<Long> rounds) {
            this.rounds = rounds;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public int getAdd() {
            return add;
        }

        public void setAdd(int add) {
            this.add = add;
        }

        public int getPairing() {
            return pairing;
        }

        public void setPairing(int pairing) {
            this.pairing = pairing;
        }

        public int getVariant() {
            return variant;
        }

        public void setVariant(int variant) {
            this.variant = variant;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Group group = (Group) o;

            // Compares by no only; json2Group never sets no, so groups it builds all have 0 and
            // compare equal to one another.
            return no == group.no;

        }

        @Override
        public int hashCode() {
            return (int) (no ^ (no >>> 32));
        }

        @Override
        public String toString() {
            return "Group{" +
                    "no=" + no +
                    ", name='" + name + '\'' +
                    ", pairing=" + pairing +
                    ", variant=" + variant +
                    ", price=" + price +
                    ", time=" + time +
                    ", add=" + add +
                    ", clubs=" + Arrays.toString(clubs) +
                    ", sex=" + sex +
                    ", minBron=" + minBron +
                    ", maxBron=" + maxBron +
                    ", minLevel=" + minLevel +
                    ", maxLevel=" + maxLevel +
                    ", minScore=" + minScore +
                    ", maxScore=" + maxScore +
                    '}';
        }
    }

    /**
     * Returns the JSON text, or null if building it throws JSONException. Each group goes through
     * group2Json and is parsed back into a JSONObject, so it nests as an object rather than a
     * quoted string. A null group list is written as an empty array.
     */
    public static String event2Json(EventEntry event) {
        String result = null;
        try {
            JSONObject item = new JSONObject();
            item.put("id", event.id);
            item.put("name", event.name);
            item.put("describe", event.description);
            item.put("start-time", event.startTime);
            item.put("end-time", event.endTime);
            item.put("prepare-time", event.prepare);
            item.put("sponsor", event.sponsor);
            item.put("organizer", event.organizer);
            item.put("reward", event.reward);
            item.put("attention", event.attention);
            item.put("release", event.release);


            JSONArray items = new JSONArray();
            if (event.groups != null) {
                for (Group group : event.groups) {
                    items.put(new JSONObject(group2Json(group)));
                }
            }

            item.put("groups", items);

            result = item.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Never returns null. Every event-level key is required; the first missing or mistyped key
     * throws, and since that is caught, the entry keeps the fields set before it and defaults for
     * the rest, with groups left null if the failure comes before setGroups.
     */
    public static EventEntry json2Event(String json) {
        EventEntry entry = new EventEntry();
        try {
            JSONObject item = new JSONObject(json);
            entry.setId(item.getLong("id"));
            entry.setName(item.getString("name"));
            entry.setDescription(item.getString("describe"));
            entry.setStartTime(item.getLong("start-time"));
            entry.setEndTime(item.getLong("end-time"));
            entry.setPrepare(item.getInt("prepare-time"));
            entry.setSponsor(item.getString("sponsor"));
            entry.setOrganizer(item.getString("organizer"));
            entry.setReward(item.getString("reward"));
            entry.setAttention(item.getString("attention"));
            entry.setRelease(item.getBoolean("release"));
            JSONArray items = item.getJSONArray("groups");
            List<Group> groups = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                groups.add(json2Group(items.getJSONObject(i).toString()));
            }
            entry.setGroups(groups);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Key names differ from field names, e.g. minBron becomes born-min. Returns null only on
     * JSONException; a null rounds list is written as an empty array.
     */
    public static String group2Json(Group group) {
        String result = null;
        try {
            JSONObject item = new JSONObject();
            item.put("name", group.name);
            item.put("pairing", group.pairing);
            item.put("variant", group.variant);
            item.put("price", group.price);
            item.put("time", group.time);
            item.put("add", group.add);
            item.put("sex", group.sex);
            item.put("born-min", group.minBron);
            item.put("born-max", group.maxBron);
            item.put("score-min", group.minScore);
            item.put("score-max", group.maxScore);
            item.put("level-min", group.minLevel);
            item.put("level-max", group.maxLevel);

            JSONArray items = new JSONArray();
            if (group.rounds != null) {
                for (long time : group.rounds) {
                    items.put(time);
                }
            }

            item.put("rounds", items);

            result = item.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * pairing and variant are optional and stay 0 when absent; every other key is required, and a
     * missing one stops parsing there with earlier fields kept. rounds is reparsed from its string
     * form, so it must be a JSON array, and each element is read as a long.
     */
    public static Group json2Group(String json) {
        Group group = new Group();
        try {
            JSONObject item = new JSONObject(json);
            group.setName(item.getString("name"));
            if (item.has("pairing")) {
                group.setPairing(item.getInt("pairing"));
            }

            if (item.has("variant")) {
                group.setVariant(item.getInt("variant"));
            }

            group.setPrice(item.getInt("price"));
            group.setTime(item.getInt("time"));
            group.setAdd(item.getInt("add"));
            group.setSex(item.getInt("sex"));
            group.setMinBron(item.getInt("born-min"));
            group.setMaxBron(item.getInt("born-max"));
            group.setMinScore(item.getInt("score-min"));
            group.setMaxScore(item.getInt("score-max"));
            group.setMinLevel(item.getInt("level-min"));
            group.setMaxLevel(item.getInt("level-max"));

            JSONArray items = new JSONArray(item.get("rounds").toString());
            List<Long> times = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                times.add(items.getLong(i));
            }
            group.setRounds(times);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return group;
    }
}
