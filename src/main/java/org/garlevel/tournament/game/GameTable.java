/*
 * Holds a tournament's list of round games and converts it to and from a little-endian varint byte
 * form. addData merges decoded entries into the list, skipping duplicates, and re-sorts it. toData
 * writes the entries back in the same field order, so output from toData can be read again by
 * addData. Entries count as equal by round number alone.
 */
package org.garlevel.tournament.game;

import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.data.bytes.WriteByteBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garlevel.tournament.util.ComparatorBuilder;

public class GameTable
{
    private long id;
    private List<RoundGameEntry> list;

    public GameTable(long id)
    {
        this.id = id;
        list = new ArrayList<>();
    }

    /**
     * The layout is a count, then for each entry: round, game id, host flag, uid and state.
     * Decoded entries are appended to the entries already held.
     */
    public void addData(byte[] data)
    {
        ReadByteBuffer read = ReadByteBuffer.little(data);
        int length = read.readVarInt();
        for (int n = 0; n < length; n++) {
            RoundGameEntry entry = new RoundGameEntry();
            entry.setRound(read.readVarLong());
            entry.setGid(read.readVarLong());
            // A stored 0 means true, which is the reverse of the mapping used in toData.
            entry.setHost(read.readVarInt() == 0);
            entry.setUid(read.readVarInt());
            entry.setState(read.readVarInt());
            // Because equals compares only the round, an entry whose round is already in the list
            // is dropped even if its other fields differ.
            if (!list.contains(entry)) {
                list.add(entry);
            }
        }
        Collections.sort(list, ComparatorBuilder.roundGameComparator);
    }

    public byte[] toData()
    {
        WriteByteBuffer buffer = WriteByteBuffer.little();
        int length = list.size();
        buffer.writeVarInt(length);
        for (RoundGameEntry entry : list) {
            buffer.writeVarLong(entry.getRound());
            buffer.writeVarLong(entry.getGid());
            // The linked GameEntry is not written, so it is lost after a round trip.
            buffer.writeVarInt(entry.isHost() ? 0 : 1);
            buffer.writeVarInt(entry.getUid());
            buffer.writeVarInt(entry.getState());
        }
        return buffer.array();
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public List<RoundGameEntry> getList()
    {
        return list;
    }

    public void setList(List<RoundGameEntry> list)
    {
        this.list = list;
    }

    /**
     * An inner, non-static class, so each entry belongs to an enclosing table. The linked game is
     * set separately and never serialized.
     */
    public class RoundGameEntry
    {
        private long round;
        private long gid;
        private boolean host;
        private int uid;
        private int state;
        private GameEntry game;

        public long getRound()
        {
            return round;
        }

        public void setRound(long round)
        {
            this.round = round;
        }

        public long getGid()
        {
            return gid;
        }

        public void setGid(long gid)
        {
            this.gid = gid;
        }

        public boolean isHost()
        {
            return host;
        }

        public void setHost(boolean host)
        {
            this.host = host;
        }

        public int getUid()
        {
            return uid;
        }

        public void setUid(int uid)
        {
            this.uid = uid;
        }

        public int getState()
        {
            return state;
        }

        public void setState(int state)
        {
            this.state = state;
        }

        public GameEntry getGame()
        {
            return game;
        }

        public void setGame(GameEntry game)
        {
            this.game = game;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this != o) {
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                RoundGameEntry that = (RoundGameEntry) o;
                if (round != that.round) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode()
        {
            // Folds the 64-bit round into an int, consistent with equals; round 5 gives 5.
            return (int) (round ^ (round >>> 32));
        }
    }
}
