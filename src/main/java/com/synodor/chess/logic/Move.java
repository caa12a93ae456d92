/*
 * Packs a move into a 16-bit value: the from square in bits 0-5, the to square in bits 6-11, and
 * the promotion piece in bits 12-15. Each square has its upper three bits flipped on the way in
 * and on the way out. Equal values share one cached instance.
 */
package com.synodor.chess.logic;

import android.util.SparseArray;

public final class Move
{
	public static Move create(int from, int to, int up)
	{
		// For example, from=12, to=28, up=0 gives 52 | 36<<6 = 2356, and getFrom then yields (2356
		// & 63) ^ 56 = 12.
		return create(from ^ 070 | (to ^ 070) << 6 | up << 12);
	}
	
	public static Move create(int value)
	{
		value &= 0xFFFF;
		// Bits above 16 are masked off first, so any inputs that differ only there map to the same
		// cached Move.
		Move move = moveCachePool.get(value);
		if (move == null)
		{
			move = new Move(value);
			moveCachePool.append(value, move);
		}
		
		return move;
	}
	
	private static SparseArray<Move> moveCachePool = new SparseArray<Move>(2048);
	
	private final int value;
	
	private Move(int value)
	{
		this.value = value;
	}
	
	public int getFrom()
	{
		return (value & 077) ^ 070;
	}
	
	public int getTo()
	{
		return ((value >> 6) & 077) ^ 070;
	}
	
	public int getUp()
	{
		return (value >> 12) & 017;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public boolean hasUp()
	{
		return !Piece.isEmpty(getUp());
	}
	
	@Override
	public int hashCode()
	{
		return value;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || o.getClass() != getClass())
			return false;
		
		Move other = (Move)o;
		return (other.getValue() == getValue());
	}
	
	@Override
	public final String toString()
	{
		return ChessUtil.moveToUCIString(this);
	}
}
