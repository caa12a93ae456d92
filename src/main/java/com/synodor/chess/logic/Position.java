/*
 * Holds a chess position as 64 square codes plus the side to move, the four castling fields, the
 * en passant square and the two move counters. The copy constructor gives the new position its own
 * squares array. Two comparisons are offered. drawRuleEquals ignores the counters and looks only
 * at whether each castling field is set. equals also requires the counters to match.
 */
package com.synodor.chess.logic;

import java.util.Arrays;

/*
 * A position object describes the board (pieces on the squares), the side to
 * move, castling rights, the en passant square and the move counters.
 */
public class Position
{
	///// POSITION DATA
	
	int squares[];
	boolean whiteMove;
	
	int a1Castle;
	int h1Castle;
	int a8Castle;
	int h8Castle;
	int epSquare;
	
	int halfMoveClock;
	int fullMoveCounter;
	
	public Position()
	{
		squares = new int[64];
		Arrays.fill(squares, Piece.EMPTY);
		whiteMove = true;
		// A negative castling field means that right is absent, and drawRuleEquals tests only
		// whether the value is at least 0.
		a1Castle = h1Castle = a8Castle = h8Castle = -1;
		epSquare = -1;
		halfMoveClock = 0;
		fullMoveCounter = 1;
	}
	
	public Position(Position other)
	{
		squares = new int[64];
		// Copying the squares gives this position its own array, so later setPiece calls do not
		// touch the other position.
		System.arraycopy(other.squares, 0, squares, 0, 64);
		whiteMove = other.whiteMove;
		a1Castle = other.a1Castle;
		h1Castle = other.h1Castle;
		a8Castle = other.a8Castle;
		h8Castle = other.h8Castle;
		epSquare = other.epSquare;
		halfMoveClock = other.halfMoveClock;
		fullMoveCounter = other.fullMoveCounter;
	}
	
	/*
	 * Get the half-move index within the game. 0 refers to the 1st ply.
	 */
	public int getIndex()
	{
		// Plies already played: full move 1 with white to move gives 0, with black to move gives
		// 1, and full move 3 with white gives 4.
		return fullMoveCounter * 2 - (whiteMove ? 2 : 1);
	}
	
	public int getPiece(int square)
	{
		// Off-board indices read as empty instead of throwing.
		return (square < 0 || square >= 64 ? Piece.EMPTY : squares[square]);
	}
	
	public int getPiece(int x, int y)
	{
		return getPiece(ChessUtil.getSquare(x, y));
	}
	
	public void setPiece(int square, int piece)
	{
		// Writes to an index outside 0-63 are silently dropped.
		if (square >= 0 && square < 64)
			squares[square] = piece;
	}
	
	public void setPiece(int x, int y, int piece)
	{
		setPiece(ChessUtil.getSquare(x, y), piece);
	}
	
	public void removePiecesByType(int type)
	{
		// Clears every square holding exactly this code, so several pieces of that type can be
		// removed in one call.
		for (int n = 0; n < 64; ++n)
		{
			if (squares[n] == type)
				squares[n] = Piece.EMPTY;
		}
	}
	
	// ---------- getters/setters ----------
	
	public boolean whiteMove() { return whiteMove; }
	public final void setWhiteMove(boolean whiteMove) { this.whiteMove = whiteMove; }
	
	/**
	 * This returns the live array, so writing to it changes this position.
	 */
	public int[] getSquares() { return squares; }
	
	public int getA1Castle() { return a1Castle; }
	public void setA1Castle(int a1Castle) { this.a1Castle = a1Castle; }
	
	public int getH1Castle() { return h1Castle; }
	public void setH1Castle(int h1Castle) { this.h1Castle = h1Castle; }
	
	public int getA8Castle() { return a8Castle; }
	public void setA8Castle(int a8Castle) { this.a8Castle = a8Castle; }
	
	public int getH8Castle() { return h8Castle; }
	public void setH8Castle(int h8Castle) { this.h8Castle = h8Castle; }
	
	public int getHalfMoveClock() { return halfMoveClock; }
	public void setHalfMoveClock(int halfMoveClock) { this.halfMoveClock = halfMoveClock; }
	
	public int getFullMoveCounter() { return fullMoveCounter; }
	public void setFullMoveCounter(int fullMoveCounter) { this.fullMoveCounter = fullMoveCounter; }
	
	public final int getEpSquare() { return epSquare; }
	public final void setEpSquare(int epSquare) { this.epSquare = epSquare; }
	
	// ---------- /getters/setters ----------
	
	public boolean drawRuleEquals(Position other)
	{
		// The squares are compared first, so a mismatch on any square returns false before the
		// other state is checked.
		for (int i = 0; i < 64; ++i)
			if (squares[i] != other.squares[i])
				return false;
		
		// Castling is compared only as present or absent. The counters are not compared, so the
		// same placement reached at a different move number still matches.
		return ((whiteMove == other.whiteMove) &&
				((a1Castle >= 0) == (other.a1Castle >= 0)) &&
				((h1Castle >= 0) == (other.h1Castle >= 0)) &&
				((a8Castle >= 0) == (other.a8Castle >= 0)) &&
				((h8Castle >= 0) == (other.h8Castle >= 0)) &&
				(epSquare == other.epSquare));
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || o.getClass() != getClass())
			return false;
		
		Position other = (Position)o;
		// Full equality also demands equal half-move clocks and full-move counters.
		return ((drawRuleEquals(other)) && (halfMoveClock == other.halfMoveClock) &&
				(fullMoveCounter == other.fullMoveCounter));
	}
	
	@Override
	public String toString()
	{
		// The string form is the FEN text built from this position.
		return PositionBuilder.toFEN(this);
	}
}
