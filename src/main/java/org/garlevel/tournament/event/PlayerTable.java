/*
 * Holds one player table by id: the raw bytes and the players decoded from them. setData reads a
 * little-endian var-int count, then that many var-int friend ids, resolving each through
 * FriendManager to its shared cached entry. Equality and hashing use only the id, folding its high
 * and low 32 bits into the hash.
 */
package org.garlevel.tournament.event;

import com.synodor.library.data.bytes.ReadByteBuffer;

import org.garlevel.tournament.friend.FriendEntry;
import org.garlevel.tournament.friend.FriendManager;

public class PlayerTable {

    private long id;
    private long tag;
    private FriendEntry[] players;
    private byte[] data;

    /**
     * Returns null when no players have been decoded yet or no is at or past the end.
     */
    public FriendEntry getFriend(int no){
        if (players != null && no < players.length) {
            return players[no];
        } else {
            return null;
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data, FriendManager friendManager) {
        this.data = data;
        ReadByteBuffer buffer = ReadByteBuffer.little(data);
        int length = buffer.readVarInt();
        // Every var-int takes at least one byte, so a count above the byte length cannot fit; such
        // input is rejected before the array is allocated.
        if (length < 0 || length > data.length) {
            throw new IllegalArgumentException("Invalid player count: " + length);
        }
        players = new FriendEntry[length];
        for (int n = 0; n < length; n++){
            players[n] = friendManager.getFriend(buffer.readVarInt());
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

    public FriendEntry[] getPlayers() {
        return players;
    }

    public void setPlayers(FriendEntry[] players) {
        this.players = players;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlayerTable that = (PlayerTable) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
