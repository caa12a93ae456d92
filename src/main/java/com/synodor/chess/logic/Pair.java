/*
 * Keeps two values together; equality and hash code both come from the two parts, and each part is
 * compared null-safely.
 */
package com.synodor.chess.logic;

/**
 * Two values held together.
 */
public class Pair<F, S>
{
	public final F first;
	public final S second;

	public Pair(F first, S second)
	{
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) o;
		return equal(first, other.first) && equal(second, other.second);
	}

	private static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		// Hash is first*31 + second, with null counting as 0, so pairs that are equal get equal
		// hashes.
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}
}
