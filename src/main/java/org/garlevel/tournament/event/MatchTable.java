package org.garlevel.tournament.event;

import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.net.refresh.RefreshEntry;

import java.util.Arrays;

/**
 * The pairings of a round (or, as the state of a group, of its live round with that round's
 * number and state).
 */
public class MatchTable extends RefreshEntry {

    private long id;
    private long tag;
    private int round;
    private int state;
    private MatchEntry[] matchs;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    /**
     * Layout, little-endian: varint count, then count times varlong match id, varint white uid,
     * varint black uid, varint state.
     */
    public void setData(byte[] data) {
        this.data = data;
        ReadByteBuffer b = ReadByteBuffer.little(data);
        int length = b.readVarInt();
        // Each match takes at least four bytes, so a count above data.length cannot be valid.
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException("Invalid match count: " + length);
        }
        matchs = new MatchEntry[length];
        for (int n = 0; n < length; n++) {
            MatchEntry match = new MatchEntry();
            match.setId(b.readVarLong());
            match.setWhite(b.readVarInt());
            match.setBlack(b.readVarInt());
            match.setState(b.readVarInt());
            matchs[n] = match;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public MatchEntry[] getMatchs() {
        return matchs;
    }

    public void setMatchs(MatchEntry[] matchs) {
        this.matchs = matchs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((MatchTable) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "MatchTable{" +
                "id=" + id +
                ", tag=" + tag +
                ", round=" + round +
                ", state=" + state +
                ", matchs=" + Arrays.toString(matchs) +
                '}';
    }

    @Override
    public boolean needReturn() {
        return true;
    }
}
