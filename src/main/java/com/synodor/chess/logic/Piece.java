/*
 * Piece codes: 1-6 are white, 7-12 are black, and 0 is empty.
 */
package com.synodor.chess.logic;

public class Piece
{
	public final static int EMPTY = 0, WKING = 1, WQUEEN = 2, WROOK = 3, WBISHOP = 4, 
		WKNIGHT = 5, WPAWN = 6, BKING = 7, BQUEEN = 8, BROOK = 9, BBISHOP = 10, 
		BKNIGHT = 11, BPAWN = 12, SIZE = BPAWN + 1;
	
	public static boolean isEmpty(int pType)
	{
		return (pType == EMPTY);
	}
	
	public static boolean isWhite(int pType)
	{
		// The range checks rely on the two colours being contiguous blocks of codes.
		return ((pType >= WKING) && (pType <= WPAWN));
	}
	
	public static boolean isBlack(int pType)
	{
		return ((pType >= BKING) && (pType <= BPAWN));
	}
	
	
}
