/*
 * Keeps the client-side model of tournaments: event records, round schedules, per-round match
 * tables, a group's live state and results, the public event list of each club, and the user's
 * joined-group list. Each record type is cached in a keyed pool, filled first from the local
 * database and then requested from the server through the refresh manager or the send worker.
 * Replies arrive through the set and receive methods, which update the cached object in place,
 * save it and notify listeners. initState must run before any method that reads the current group,
 * and onDestroy clears that group again. Listeners are notified at once when a reply arrives, or
 * one second after a query if no reply cancels that delayed notice.
 */
package org.garlevel.tournament.event;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.synodor.library.base.L;
import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;
import com.synodor.library.data.TreeSetOrderList;
import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.data.bytes.WriteByteBuffer;
import com.synodor.library.net.refresh.RefreshManager;
import com.synodor.library.util.ArrayUtil;
import com.synodor.library.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garlevel.tournament.data.DBHelper;
import org.garlevel.tournament.tcp.SendWork;
import org.garlevel.tournament.util.ComparatorBuilder;

public class EventManager {
    /**
     * Created on the first call and kept for the process; later calls ignore their context.
     */
    private static EventManager instance;

    public static EventManager getInstance(Context context) {
        if (instance == null)
            instance = new EventManager(context);
        return instance;
    }

    private DBHelper db;
    private KeyValueStorage pubKV;
    /**
     * For each club, maps the event ids of its public list to the version tag the server gave each
     * one.
     */
    private SparseArray<LongSparseArray<Integer>> pubList;
    private KeyValueStorage priKV;
    /**
     * Blocks of joined-group entries, ordered by the join comparator and saved as bytes under a
     * private key.
     */
    private TreeSetOrderList<JoinEntry> priList;
    /**
     * Holds one shared object per event id. Replies update these objects in place, so callers
     * already holding one see the new data.
     */
    private LongSparseArray<EventEntry> eventCachePool = new LongSparseArray<>();
    private RefreshManager refreshManager;
    private SendWork sendWork;
    private List<OnEventRefreshListener> listeners = new ArrayList<>();
    /**
     * Delay in milliseconds before listeners are notified anyway after a query is sent.
     */
    private final int REFRESH_TIME_SEND = 1000;
    /**
     * Live state of the group opened by initState: its id, tag, current round, round state and
     * current matches.
     */
    private MatchTable matchTable;
    private RoundTable roundTable;
    private ResultTable resultTable;
    /**
     * Match tables of the rounds before the live one, in round order, rebuilt from the schedule by
     * refreshMatchTableRoundList.
     */
    private List<MatchTable> matchTableRoundList = new ArrayList<>();
    /**
     * Live state per group id; initState reuses an existing entry, so a reopened group starts from
     * its last known state.
     */
    private LongSparseArray<MatchTable> stateCachePool = new LongSparseArray<>();
    private LongSparseArray<RoundTable> roundCachePool = new LongSparseArray<>();
    private LongSparseArray<MatchTable> matchCachePool = new LongSparseArray<>();

    /**
     * Bound to the looper of the thread that creates the manager. Every message, whatever its what
     * value, only notifies listeners.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            eventRefresh();
        }
    };

    private EventManager(Context context) {
        db = DBHelper.getInstance(context);
        sendWork = SendWork.getInstance(context);
        refreshManager = RefreshManager.getInstance(sendWork);
        priKV = SharedPreferencesKeyValueStorage.getPrivateInstance(context);
        pubKV = SharedPreferencesKeyValueStorage.getPublicInstance(context);
        pubList = new SparseArray<>();
        priList = new TreeSetOrderList<>(ComparatorBuilder.joinComparator);
    }

    /**
     * Order matters: matchTable and roundTable must both be set before refreshMatchTableRoundList,
     * which reads both. The queries below only send requests, so listeners are notified here with
     * whatever the cache and database already hold.
     */
    public void initState(long group) {
        sendWork.addListener("GroupListen" + group);
        matchTable = stateCachePool.get(group);
        if (matchTable == null) {
            matchTable = new MatchTable();
            matchTable.setId(group);
            stateCachePool.put(group, matchTable);
        }
        sendWork.queryEventState(matchTable.getId(), matchTable.getTag());
        // The schedule is requested every time, even when a copy is already cached.
        roundTable = showRoundTable(group);

        // A new result table is built each time and filled from the database before the server is
        // asked.
        resultTable = new ResultTable();
        resultTable.setId(group);
        db.queryResultTable(resultTable);
        sendWork.queryResultTable(resultTable.getId(), resultTable.getTag());
        refreshMatchTableRoundList();
        eventRefresh();
    }

    /**
     * Requires initState first, because refreshMatchTableRoundList reads both matchTable and
     * roundTable.
     */
    public void setState(MatchTable data) {
        MatchTable table = stateCachePool.get(data.getId());
        if (table == null) {
            // For a group not yet cached, the reply object itself becomes the cached state.
            stateCachePool.put(data.getId(), data);
        } else {
            table.setId(data.getId());
            table.setTag(data.getTag());
            // A tag of zero or less means the group has no live state. The round state is reset to
            // 0, the round is set to the schedule length when that is known, and the live matches
            // are emptied.
            if (table.getTag() > 0) {
                table.setState(data.getState());
                table.setRound(data.getRound());
                table.setMatchs(data.getMatchs());
            } else {
                table.setState(0);
                if (roundTable != null && roundTable.getRounds() != null)
                    table.setRound(roundTable.getRounds().length);
                table.setMatchs(new MatchEntry[0]);
            }
        }
        refreshMatchTableRoundList();
        eventRefresh();
    }

    /**
     * Throws if initState has not run or onDestroy has cleared the state.
     */
    public long getGroup() {
        return matchTable.getId();
    }

    /**
     * Searches only cached events and returns the first one whose groups include the current
     * group's number, or null when no loaded event has it.
     */
    public EventEntry getEvent() {
        long group = getGroup();
        for (int i = 0; i < eventCachePool.size(); i++) {
            EventEntry entry = eventCachePool.valueAt(i);
            List<EventEntry.Group> list = entry.getGroups();
            if (list == null)
                continue;
            for (EventEntry.Group g : list) {
                if (g.getNo() == group)
                    return entry;
            }
        }
        return null;
    }

    /**
     * Uses the same search as getEvent() but returns the matching group instead of its event.
     */
    public EventEntry.Group getGroupEntry() {
        long group = getGroup();
        for (int i = 0; i < eventCachePool.size(); i++) {
            EventEntry entry = eventCachePool.valueAt(i);
            List<EventEntry.Group> list = entry.getGroups();
            if (list == null)
                continue;
            for (EventEntry.Group g : list) {
                if (g.getNo() == group)
                    return g;
            }
        }
        return null;
    }

    /**
     * Does nothing before initState or when the group id is zero or less. Otherwise it
     * re-subscribes, asks again for state and results, and notifies listeners after one second
     * unless a reply arrives first.
     */
    public void refreshGroupState() {
        if (matchTable != null && matchTable.getId() > 0) {
            sendWork.addListener("GroupListen" + matchTable.getId());
            sendWork.queryEventState(matchTable.getId(), matchTable.getTag());
            sendWork.queryResultTable(resultTable.getId(), resultTable.getTag());
            eventRefresh(REFRESH_TIME_SEND);
        }
    }

    /**
     * A pushed round change is applied only when it is for the live group. Results are requested
     * again for any group, as long as a result table exists.
     */
    public void refreshRoundState(long gid, int round, int state) {
        if (matchTable != null && matchTable.getId() == gid) {
            matchTable.setRound(round);
            matchTable.setState(state);
            eventRefresh();
        }
        if (resultTable != null)
            sendWork.queryResultTable(resultTable.getId(), resultTable.getTag());
    }

    /**
     * Here gid is compared with the ids of the live matches. Only the first match with that id
     * changes, and listeners are notified only when a match is found.
     */
    public void refreshMatchState(long gid, int state) {
        if (matchTable == null)
            return;
        MatchEntry[] list = matchTable.getMatchs();
        if (list == null)
            return;
        for (MatchEntry match : list) {
            if (match.getId() == gid) {
                match.setState(state);
                eventRefresh();
                break;
            }
        }
    }

    /**
     * Fills list with the user's match from each earlier round and then the live one, at most one
     * per round. It sets the round field on the cached MatchEntry objects themselves.
     */
    public void getMyMatchTableList(int uid, List<MatchEntry> list) {
        list.clear();
        for (int i = 0; i < matchTableRoundList.size(); i++) {
            MatchTable table = matchTableRoundList.get(i);
            MatchEntry[] matchs = table.getMatchs();
            if (matchs == null)
                continue;
            for (MatchEntry m : matchs) {
                if (m.getWhite() == uid || m.getBlack() == uid) {
                    m.setRound(i);
                    list.add(m);
                    break;
                }
            }
        }
        // State 2 counts the current round among the earlier rounds, which makes the live index
        // one higher. Example with a schedule of at least three rounds: round 2 in state 2 gives
        // earlier tables 0 to 2 and a live match labelled 3; any other state gives tables 0 and 1
        // and a live match labelled 2.
        int round = matchTable.getRound();
        if (matchTable.getState() == 2) {
            round++;
        }
        MatchEntry[] matchs = matchTable.getMatchs();
        if (matchs == null)
            return;
        for (MatchEntry m : matchs) {
            if (m.getWhite() == uid || m.getBlack() == uid) {
                m.setRound(round);
                list.add(m);
                break;
            }
        }
    }

    /**
     * Replaces the content of list with the live group's results.
     */
    public void getResultTable(List<ResultTable.ResultEntry> list) {
        list.clear();
        CollectionUtil.addAll(list, resultTable.getList());
    }

    /**
     * Always returns a new entry carrying the live round and round state. The id, players and
     * match state are filled in only when uid plays in one of the live matches.
     */
    public MatchEntry getMyCurrentMatch(int uid) {
        MatchEntry entry = new MatchEntry();
        entry.setRound(matchTable.getRound());
        entry.setRoundState(matchTable.getState());
        MatchEntry[] matchEntries = matchTable.getMatchs();
        if (matchEntries == null || matchEntries.length == 0)
            return entry;
        for (MatchEntry m : matchEntries) {
            if (m.getWhite() == uid || m.getBlack() == uid) {
                entry.setId(m.getId());
                entry.setWhite(m.getWhite());
                entry.setBlack(m.getBlack());
                entry.setState(m.getState());
                break;
            }
        }
        return entry;
    }

    public long[] getRoundTimes() {
        return roundTable.getTimes();
    }

    /**
     * Requires matchTable and roundTable. With no schedule loaded yet, the list stays empty. The
     * count is clamped to the schedule length: round 5 in state 2 with four scheduled rounds gives
     * min(6, 4) = 4 tables.
     */
    private void refreshMatchTableRoundList() {
        matchTableRoundList.clear();
        int round = matchTable.getRound();
        if (matchTable.getState() == 2) {
            round++;
        }
        long[] rounds = roundTable.getRounds();
        if (rounds != null) {
            round = Math.min(round, rounds.length);
            for (int i = 0; i < round; i++) {
                // Tables not yet loaded are requested here and fill in later when
                // setMatchTableInfo runs.
                MatchTable table = getMatchTable(rounds[i]);
                table.setRound(i);
                matchTableRoundList.add(table);
            }
        }
    }

    /**
     * Returns a new list holding the earlier round tables, followed by a new table that wraps the
     * live matches when any exist. That table gets the live round index, and it gets the
     * schedule's id for that round only when the index falls inside the schedule.
     */
    public List<MatchTable> getRoundMatch() {
        List<MatchTable> tables = new ArrayList<>();
        tables.addAll(matchTableRoundList);
        int round = matchTable.getRound();
        if (matchTable.getState() == 2) {
            round++;
        }
        MatchEntry[] matchEntries = matchTable.getMatchs();
        if (matchEntries != null && matchEntries.length > 0) {
            MatchTable table = new MatchTable();
            long[] rounds = roundTable.getRounds();
            if (rounds != null && round >= 0 && round < rounds.length) {
                table.setId(rounds[round]);
            }
            table.setRound(round);
            table.setMatchs(matchEntries);
            tables.add(table);
        }
        return tables;
    }

    /**
     * Returns the cached table at once. A tag of 0 means nothing was loaded, so a server refresh
     * is started.
     */
    public MatchTable getMatchTable(long id) {
        MatchTable table = getMatchTableEntry(id);
        if (table.getTag() == 0)
            refreshManager.refresh(table);
        return table;
    }

    /**
     * On a miss the database is queried, and the result is cached even when the database has
     * nothing. Each id therefore gets exactly one object, which later replies update.
     */
    private MatchTable getMatchTableEntry(long id) {
        int index = matchCachePool.indexOfKey(id);
        if (index < 0) {
            MatchTable table = new MatchTable();
            table.setId(id);
            db.queryMatchTable(table);
            matchCachePool.put(id, table);
            return table;
        }
        return matchCachePool.valueAt(index);
    }

    /**
     * Only replies with a positive tag carry data. Any reply ends the pending refresh for that
     * table.
     */
    public void setMatchTableInfo(MatchTable table) {
        if (table.getTag() > 0) {
            MatchTable entry = getMatchTableEntry(table.getId());
            entry.setTag(table.getTag());
            entry.setData(table.getData());
            db.saveMatchTable(entry);
            L.e(this, entry.toString());
            eventRefresh();
        }
        refreshManager.remove(table);
    }

    /**
     * Unlike getRoundTable, this refreshes even when a loaded schedule is cached.
     */
    public RoundTable showRoundTable(long id) {
        RoundTable table = getRoundTableEntry(id);
        refreshManager.refresh(table);
        return table;
    }

    public RoundTable getRoundTable(long id) {
        RoundTable table = getRoundTableEntry(id);
        if (table.getTag() <= 0) {
            refreshManager.refresh(table);
        }
        return table;
    }

    private RoundTable getRoundTableEntry(long id) {
        int index = roundCachePool.indexOfKey(id);
        if (index < 0) {
            RoundTable table = new RoundTable();
            table.setId(id);
            db.queryRoundTable(table);
            roundCachePool.put(id, table);
            return table;
        }
        return roundCachePool.valueAt(index);
    }

    public void setRoundTableInfo(RoundTable table) {
        if (table.getTag() > 0) {
            RoundTable entry = getRoundTableEntry(table.getId());
            entry.setTag(table.getTag());
            entry.setData(table.getData());
            db.saveRoundTable(entry);
            L.e(this, entry.toString());
            // The live group's earlier rounds are listed from this schedule, which may come after
            // the group's state.
            if (entry == roundTable)
                refreshMatchTableRoundList();
            eventRefresh();
        }
        refreshManager.remove(table);
    }

    /**
     * Every reply is saved. The live result table is updated in place only when the reply equals
     * it by ResultTable.equals.
     */
    public void setResultTable(ResultTable data) {
        db.saveResultTable(data);
        if (data.equals(resultTable)) {
            resultTable.setId(data.getId());
            resultTable.setTag(data.getTag());
            resultTable.setList(data.getList());
        }
        eventRefresh();
    }

    /**
     * This and cancelReadyGame require initState, because both send the live group id.
     */
    public void readyGame() {
        sendWork.matchGame(matchTable.getId());
    }

    public void cancelReadyGame() {
        sendWork.cancelReadyGame(matchTable.getId());
    }

    /**
     * Decodes a little-endian variable-length count, then a var-long id and a var-int tag for each
     * event. Each event is cached, and it is refreshed when its cached tag differs from the tag in
     * the list.
     */
    private void initPublicList(int club, byte[] data) {
        LongSparseArray<Integer> list = new LongSparseArray<>();
        ReadByteBuffer in = ReadByteBuffer.little(data);
        int size = in.readVarInt();
        for (int i = 0; i < size; i++) {
            long id = in.readVarLong();
            int tag = in.readVarInt();
            L.e(this, id + " - " + tag);
            getEvent(id, tag);
            list.put(id, tag);
        }
        pubList.put(club, list);
    }

    /**
     * Sends the stored tag, or 0 when there is none. Listeners are notified after one second
     * unless the reply arrives first.
     */
    public void queryEventPublicList(int club) {
        int tag = pubKV.getInt("EVENT_PUBLIC_LIST_TAG_" + club, 0);
        sendWork.queryEventPublicList(tag, club);
        eventRefresh(REFRESH_TIME_SEND);
    }

    /**
     * A tag of zero or less leaves the stored list as it is. A positive tag replaces the list in
     * memory together with its stored tag and bytes.
     */
    public void receivePublicList(int club, int tag, byte[] data) {
        if (tag > 0) {
            initPublicList(club, data);
            pubKV.putInt("EVENT_PUBLIC_LIST_TAG_" + club, tag);
            pubKV.putByteArray("EVENT_PUBLIC_LIST_" + club, data);
        }
        eventRefresh();
    }

    /**
     * Appends to list without clearing it, rebuilding the club's list from the stored bytes when
     * it is not in memory. Events come in ascending id order, since LongSparseArray keeps its keys
     * sorted, and only loaded events (tag above 0) are added.
     */
    public void getPublicList(int club, List<EventEntry> list) {
        LongSparseArray<Integer> events = pubList.get(club);
        if (events == null) {
            byte[] data = pubKV.getByteArray(
                    "EVENT_PUBLIC_LIST_" + club, ArrayUtil.EMPTY_BYTES);
            initPublicList(club, data);
            events = pubList.get(club);
        }
        L.e(this, "club: " + club);
        for (int i = 0; i < events.size(); ++i) {
            // initPublicList caches every listed id through getEvent, so this lookup always finds
            // an entry.
            EventEntry entry = eventCachePool.get(events.keyAt(i));
            L.e(this, EventEntry.event2Json(entry));
            if (entry.getTag() > 0)
                list.add(entry);
        }
    }

    /**
     * Reads the layout that savePrivateList writes: the block count, then for each block an entry
     * count and each entry's gid, event and group as var-longs. A change to one side needs the
     * same change in the other.
     */
    public void initPrivateList() {
        priList.clear();
        byte[] data = priKV.getByteArray("EVENT_PRIVATE_LIST", ArrayUtil.EMPTY_BYTES);
        ReadByteBuffer in = ReadByteBuffer.little(data);
        int groupSize = in.readVarInt();
        for (int i = 0; i < groupSize; i++) {
            List<JoinEntry> entries = new ArrayList<>();
            int size = in.readVarInt();
            for (int j = 0; j < size; j++) {
                JoinEntry entry = new JoinEntry();
                entry.setGid(in.readVarLong());
                entry.setEvent(in.readVarLong());
                entry.setGroup(in.readVarLong());
                entries.add(entry);
            }
            priList.put(entries);
        }
    }

    /**
     * Returns the index of the first group the user has joined, or 0 when none is joined. It also
     * returns 0 when the first group is the joined one.
     */
    public int getJoinGroupIndex(List<EventEntry.Group> groups) {
        for (int i = 0; i < groups.size(); ++i) {
            long gi = groups.get(i).getNo();
            for (int j = 0; j < priList.size(); ++j) {
                for (JoinEntry join : priList.get(j))
                    if (join.getGroup() == gi)
                        return i;
            }
        }
        return 0;
    }

    /**
     * Going up sends Long.MAX_VALUE and the first gid of the first block, or 0 when the list is
     * empty. Going down sends the last gid of the first block, plus the first gid of the second
     * block when more than two blocks exist, and 0 otherwise.
     */
    public void queryEventPrivateList(boolean isUp) {
        long topId = 0, bottomId = Long.MAX_VALUE;
        if (isUp) {
            if (!priList.isEmpty()) topId = priList.get(0).first().getGid();
            sendWork.queryEventPrivateList(bottomId, topId);
        } else {
            if (!priList.isEmpty()) bottomId = priList.get(0).last().getGid();
            if (priList.size() > 2) topId = priList.get(1).first().getGid();
            sendWork.queryEventPrivateList(bottomId, topId);
        }
        eventRefresh(REFRESH_TIME_SEND);
    }

    /**
     * A known entry with the given gid is added to the received block before the block is put into
     * the list, and the whole list is then saved.
     */
    public void receivePrivateList(long gid, List<JoinEntry> entryList) {
        JoinEntry join = getJoin(gid);
        if (join != null)
            entryList.add(join);
        priList.put(entryList);
        savePrivateList();
        eventRefresh();
    }

    public void savePrivateList() {
        WriteByteBuffer out = WriteByteBuffer.little();
        out.writeVarInt(priList.size());
        for (int i = 0; i < priList.size(); ++i) {
            out.writeVarInt(priList.get(i).size());
            for (JoinEntry entry : priList.get(i)) {
                out.writeVarLong(entry.getGid());
                out.writeVarLong(entry.getEvent());
                out.writeVarLong(entry.getGroup());
            }
        }
        priKV.putByteArray("EVENT_PRIVATE_LIST", out.array());
    }

    /**
     * Clears list, then adds each loaded event that is joined at least once, without duplicates,
     * sorted by the event comparator. Events not loaded yet are requested through getEvent.
     */
    public void getPrivateList(List<EventEntry> list) {
        list.clear();
        for (int i = 0; i < priList.size(); i++) {
            for (JoinEntry join : priList.get(i)) {
                EventEntry entry = getEvent(join.getEvent());
                if (entry.getTag() > 0) {
                    if (!list.contains(entry))
                        list.add(entry);
                }
            }
        }
        Collections.sort(list, ComparatorBuilder.eventComparator);
    }

    /**
     * Long.MAX_VALUE returns null without searching.
     */
    public JoinEntry getJoin(long gid) {
        if (gid == Long.MAX_VALUE)
            return null;
        for (int i = 0; i < priList.size(); i++) {
            for (JoinEntry join : priList.get(i))
                if (join.getGid() == gid)
                    return join;
        }
        return null;
    }

    public boolean isJoin(long group) {
        for (int i = 0; i < priList.size(); i++) {
            for (JoinEntry join : priList.get(i))
                if (join.getGroup() == group)
                    return true;
        }
        return false;
    }

    /**
     * Returns the live list itself, so changes made through it are included in the next save.
     */
    public TreeSetOrderList<JoinEntry> getJoinTreeSetOrderList() {
        return priList;
    }

    /**
     * Refreshes only when nothing is loaded, that is, when the tag is zero or less.
     */
    public EventEntry getEvent(long id) {
        EventEntry entry = getEventEntry(id);
        if (entry.getTag() <= 0) {
            refreshManager.refresh(entry);
        }
        return entry;
    }

    /**
     * Refreshes when the cached tag differs from the expected one: a cached 3 against a listed 4
     * starts a refresh, while equal tags do not.
     */
    public EventEntry getEvent(long id, int tag) {
        EventEntry entry = getEventEntry(id);
        if (entry.getTag() != tag)
            refreshManager.refresh(entry);
        return entry;
    }

    private EventEntry getEventEntry(long id) {
        int index = eventCachePool.indexOfKey(id);
        if (index < 0) {
            EventEntry entry = new EventEntry();
            entry.setId(id);
            db.queryEvent(entry);
            eventCachePool.put(id, entry);
            return entry;
        }
        return eventCachePool.valueAt(index);
    }

    /**
     * Only replies with a positive tag update the shared cached event. Any reply ends its pending
     * refresh.
     */
    public void setEventInfo(EventEntry event) {
        if (event.getTag() > 0) {
            EventEntry entry = getEventEntry(event.getId());
            entry.setTag(event.getTag());
            entry.setData(event.getData());
            db.saveEvent(entry);
            L.e(this, entry.toString());
            eventRefresh();
        }
        refreshManager.remove(event);
    }

    /**
     * Cancels any pending notification and schedules a new one, so repeated calls push it back. An
     * immediate eventRefresh() also cancels it.
     */
    private void eventRefresh(long delay) {
        refreshHandler.removeMessages(0);
        refreshHandler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Cancels any delayed notification, then notifies each listener in the order they were
     * registered.
     */
    private void eventRefresh() {
        refreshHandler.removeMessages(0);
        for (OnEventRefreshListener listener : listeners) {
            listener.onEventRefresh();
        }
    }

    /**
     * The listener is notified at once, even when it is already registered, and is added only
     * once.
     */
    public void addEventRefreshListener(OnEventRefreshListener listener) {
        listener.onEventRefresh();
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /** Whether a screen listens; none once the service's end has cleared them (onDestroy). */
    public boolean hasEventRefreshListener() {
        return !listeners.isEmpty();
    }

    public void removeEventRefreshListener(OnEventRefreshListener listener) {
        listeners.remove(listener);
    }

    /**
     * Cancels pending notifications and empties the caches, lists and live group, but the
     * singleton stays. initState must run again before any group method is used.
     */
    public void onDestroy() {
        refreshHandler.removeCallbacksAndMessages(null);
        pubList.clear();
        priList.clear();
        eventCachePool.clear();
        listeners.clear();
        matchTable = null;
        roundTable = null;
        resultTable = null;
        matchTableRoundList.clear();
        matchCachePool.clear();
        stateCachePool.clear();
    }
}
