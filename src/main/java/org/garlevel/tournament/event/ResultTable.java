/*
 * Holds one result table by id: the raw bytes and the ResultEntry rows decoded from them. setData
 * reads a little-endian var-int count, then six var-ints per row in a fixed order. rank is never
 * read from the bytes, so it stays 0 unless set later through setRank. Equality and hashing use
 * only the id, the hash folding its high and low 32 bits.
 */
package org.garlevel.tournament.event;

import com.synodor.library.data.bytes.ReadByteBuffer;

public class ResultTable {

    private long id;
    private long tag;
    private ResultEntry[] list;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        ReadByteBuffer b = ReadByteBuffer.little(data);
        int length = b.readVarInt();
        // Each row takes at least six bytes, so a count above the byte length is surely invalid;
        // it is rejected before the array is allocated.
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException("Invalid result count: " + length);
        }
        list = new ResultEntry[length];
        for (int n = 0; n < length; n++){
            ResultEntry entry = new ResultEntry();
            // Stream order is player, score, second score, win, lost, draw; changing the order of
            // these calls would misread this row and every later one.
            entry.setPlayer(b.readVarInt());
            entry.setScore(b.readVarInt());
            entry.setSecondScore(b.readVarInt());
            entry.setWin(b.readVarInt());
            entry.setLost(b.readVarInt());
            entry.setDraw(b.readVarInt());
            list[n] = entry;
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

    public ResultEntry[] getList() {
        return list;
    }

    public void setList(ResultEntry[] list) {
        this.list = list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResultTable that = (ResultTable) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * As a non-static inner class, each entry keeps a reference to the ResultTable that made it;
     * player is the raw int read from the stream, not resolved to a FriendEntry.
     */
    public class ResultEntry {

        private int rank;
        private int player;

        private int win;
        private int lost;
        private int draw;
        private int score;
        private int secondScore;

        public int getRank() {
            return rank;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public int getPlayer() {
            return player;
        }

        public void setPlayer(int player) {
            this.player = player;
        }

        public int getWin() {
            return win;
        }

        public void setWin(int win) {
            this.win = win;
        }

        public int getLost() {
            return lost;
        }

        public void setLost(int lost) {
            this.lost = lost;
        }

        public int getDraw() {
            return draw;
        }

        public void setDraw(int draw) {
            this.draw = draw;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public int getSecondScore() {
            return secondScore;
        }

        public void setSecondScore(int secondScore) {
            this.secondScore = secondScore;
        }
    }
}
