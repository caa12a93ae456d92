package com.synodor.chess.logic;

/**
 * UndoInfo is an object used for holding information needed to undo a move.
 */
public class UndoInfo {
    public int capturedPiece;
    public int epSquare;           // Previous en passant square.
    public int a1Castle, h1Castle;
    public int a8Castle, h8Castle; // Castle rights.
    public int halfMoveClock;      // For the 50 moves rule.

    public UndoInfo() {}

    /**
     * Copies every field one by one. All fields are primitives, so later changes to ui do not
     * affect the copy.
     */
    public UndoInfo(UndoInfo ui) {
        this.capturedPiece = ui.capturedPiece;
        this.a1Castle = ui.a1Castle;
        this.h1Castle = ui.h1Castle;
        this.a8Castle = ui.a8Castle;
        this.epSquare = ui.epSquare;
        this.h8Castle = ui.h8Castle;
        this.halfMoveClock = ui.halfMoveClock;
    }
}
