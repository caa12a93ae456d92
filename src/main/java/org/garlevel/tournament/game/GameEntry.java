/*
 * Carries one game's record: both players' ids and scores, the time control, the variant, and the
 * result and its reason as int fields, plus the move list. The moves array is the only stored form
 * of the moves. getPgn derives the bytes from it through GameUtil on each call, and setPgn
 * replaces the array with what GameUtil decodes.
 */
package org.garlevel.tournament.game;

import com.synodor.chess.logic.Move;

import java.util.Arrays;

/**
 * A game: players, time control (time in minutes, add in seconds), variant, result (0 running,
 * 1 white won, 2 black won, 3 draw) with its reason, and its moves, kept both as Move values and
 * as the stored bytes (pgn), which always agree.
 */
public class GameEntry {
    private long id;
    private int variant;
    private int time;
    private int add;
    private int wUid;
    private int wScore;
    private int bUid;
    private int bScore;
    private int result;
    private int reason;
    /**
     * Starts as an empty array, and setMoves swaps null for an empty array, so these two paths
     * never leave it null.
     */
    private Move[] moves = new Move[0];

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getVariant() {
        return variant;
    }

    public void setVariant(int variant) {
        this.variant = variant;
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

    public int getwUid() {
        return wUid;
    }

    public void setwUid(int wUid) {
        this.wUid = wUid;
    }

    public int getwScore() {
        return wScore;
    }

    public void setwScore(int wScore) {
        this.wScore = wScore;
    }

    public int getbUid() {
        return bUid;
    }

    public void setbUid(int bUid) {
        this.bUid = bUid;
    }

    public int getbScore() {
        return bScore;
    }

    public void setbScore(int bScore) {
        this.bScore = bScore;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    /**
     * Built fresh from moves on each call, so a later setMoves or setPgn shows up in the next
     * result.
     */
    public byte[] getPgn() {
        return GameUtil.moves2Pgn(moves);
    }

    public void setPgn(byte[] pgn) {
        moves = GameUtil.pgn2Moves(pgn);
    }

    public Move[] getMoves() {
        return moves;
    }

    public void setMoves(Move[] moves) {
        this.moves = moves == null ? new Move[0] : moves;
    }

    /**
     * Scores are left out, and the moves are printed element by element.
     */
    @Override
    public String toString() {
        return "GameEntry{" +
                "id=" + id +
                ", variant=" + variant +
                ", time=" + time +
                ", add=" + add +
                ", wUid=" + wUid +
                ", bUid=" + bUid +
                ", result=" + result +
                ", reason=" + reason +
                ", moves=" + Arrays.toString(moves) +
                '}';
    }
}
