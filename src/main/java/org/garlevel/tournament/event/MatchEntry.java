/*
 * Holds one pairing of a round as plain fields: its id, round number and round state, the two
 * players' ids, the result-and-presence state, and three flags that list views set and read. Only
 * getters and setters touch them, and nothing here checks the values.
 */
package org.garlevel.tournament.event;

/**
 * A pairing of a round. state: low four bits 0 not started, 1 in play, 2 white won, 3 black won,
 * 4 draw; 0x10 and 0x20 mark white and black present. header, open and enable are the lists' view
 * state.
 */
public class MatchEntry {
    private long id;
    private int round;
    private int roundState;
    private int white;
    private int black;
    /**
     * Example: state 0x32 is 0x20 | 0x10 | 2, so both players are present and white won; state &
     * 0xF gives the result and state & 0x30 the presence bits.
     */
    private int state;
    private boolean header;
    private boolean open;
    private boolean enable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public int getRoundState() {
        return roundState;
    }

    public void setRoundState(int roundState) {
        this.roundState = roundState;
    }

    public int getWhite() {
        return white;
    }

    public void setWhite(int white) {
        this.white = white;
    }

    public int getBlack() {
        return black;
    }

    public void setBlack(int black) {
        this.black = black;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Leaves out roundState and the three view flags.
     */
    @Override
    public String toString() {
        return "MatchEntry{" +
                "id=" + id +
                ", round=" + round +
                ", white=" + white +
                ", black=" + black +
                ", state=" + state +
                '}';
    }
}
