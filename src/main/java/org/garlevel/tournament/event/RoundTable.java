/*
 * Holds one round table by id: parallel arrays of round values and round times decoded in setData
 * from little-endian var-long pairs. NotifyManager reads the times to find which rounds have
 * passed and which come next. Equality and hashing use only the id, and needReturn answers true
 * for every instance.
 */
package org.garlevel.tournament.event;

import com.synodor.library.data.bytes.ReadByteBuffer;
import com.synodor.library.net.refresh.RefreshEntry;

import java.util.Arrays;

public class RoundTable extends RefreshEntry {

    private long id;
    private long tag;
    private long[] rounds;
    private long[] times;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        ReadByteBuffer b = ReadByteBuffer.little(data);
        int length = b.readVarInt();
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException("Invalid round count: " + length);
        }
        rounds = new long[length];
        // rounds[n] and times[n] describe the same round, so after setData both arrays have the
        // same length.
        times = new long[length];
        for (int n = 0; n < length; n++){
            rounds[n] = b.readVarLong();
            // Values are scaled by 1000 so they compare directly with System.currentTimeMillis()
            // in NotifyManager; a stored 90 becomes 90000.
            times[n] = b.readVarLong() * 1000;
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

    public long[] getRounds() {
        return rounds;
    }

    public void setRounds(long[] rounds) {
        this.rounds = rounds;
    }

    public long[] getTimes() {
        return times;
    }

    public void setTimes(long[] times) {
        this.times = times;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoundTable that = (RoundTable) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "RoundTable{" +
                "id=" + id +
                ", tag=" + tag +
                ", rounds=" + Arrays.toString(rounds) +
                ", times=" + Arrays.toString(times) +
                '}';
    }

    @Override
    public boolean needReturn() {
        return true;
    }
}
