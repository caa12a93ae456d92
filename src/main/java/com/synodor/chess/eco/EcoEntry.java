/*
 * Holds one opening-book result: the ECO code, the opening and variation names, and the moves from
 * the start position that reach it, as filled in by EcoBook.
 */
package com.synodor.chess.eco;

import android.text.TextUtils;

import com.synodor.chess.logic.Move;

import java.util.Arrays;

public class EcoEntry {

    private String eco;
    private String opn;
    private String var;
    private Move[] moves;

    public EcoEntry() {
    }

    public String getEco() {
        return eco;
    }

    public void setEco(String eco) {
        this.eco = eco;
    }

    public String getOpn() {
        return opn;
    }

    public void setOpn(String opn) {
        this.opn = opn;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public Move[] getMoves() {
        return moves;
    }

    public void setMoves(Move[] moves) {
        this.moves = moves;
    }

    /**
     * Equality and the hash use only the move array, compared element by element, so two entries
     * with the same moves but different names are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            EcoEntry ecoEntry = (EcoEntry) o;
            return Arrays.equals(moves, ecoEntry.moves);
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(moves);
    }

    /**
     * Builds PGN-style tag pairs, each followed by a space, and skips null or empty fields; e.g.
     * an eco of B20 alone gives [ECO "B20"] with a trailing space, and no fields give an empty
     * string.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(eco)) {
            buffer.append(String.format("[%s \"%s\"] ", "ECO", eco));
        }
        if (!TextUtils.isEmpty(opn)) {
            buffer.append(String.format("[%s \"%s\"] ", "Opening", opn));
        }
        if (!TextUtils.isEmpty(var)) {
            buffer.append(String.format("[%s \"%s\"] ", "Variation", var));
        }
        return buffer.toString();
    }
}
