package com.synodor.chess.logic;

/**
 * Square, move and annotation conversions. Squares run a1=0 .. h8=63, sq = y*8 + x.
 */
public final class ChessUtil
{
	private static final String PROMOTION_LETTERS = "qrbn";
	private static final String[] NAG_SYMBOLS = {"", "!", "?", "!!", "??", "!?", "?!"};

	private ChessUtil()
	{
	}

	public static int getSquare(int x, int y)
	{
		return y * 8 + x;
	}

	/**
	 * "e3" gives 20; anything but a file letter and a rank digit gives -1.
	 */
	public static int getSquare(String s)
	{
		if (s == null || s.length() != 2)
			return -1;
		int x = s.charAt(0) - 'a';
		int y = s.charAt(1) - '1';
		if (x < 0 || x > 7 || y < 0 || y > 7)
			return -1;
		return getSquare(x, y);
	}

	public static int getSquareX(int sq)
	{
		return sq & 7;
	}

	public static int getSquareY(int sq)
	{
		return sq >> 3;
	}

	public static String squareToString(int sq)
	{
		return "" + (char) ('a' + getSquareX(sq)) + (char) ('1' + getSquareY(sq));
	}

	/**
	 * Reads "e2e4" or "e7e8q"; anything else gives null. The promotion piece takes the colour of
	 * the side that reaches the target rank.
	 */
	public static Move UCIstringToMove(String s)
	{
		if (s == null || (s.length() != 4 && s.length() != 5))
			return null;
		int from = getSquare(s.substring(0, 2));
		int to = getSquare(s.substring(2, 4));
		if (from < 0 || to < 0)
			return null;
		int up = Piece.EMPTY;
		if (s.length() == 5)
		{
			int n = PROMOTION_LETTERS.indexOf(s.charAt(4));
			if (n < 0)
				return null;
			up = Piece.WQUEEN + n + (getSquareY(to) == 0 ? Piece.BKING - Piece.WKING : 0);
		}
		return Move.create(from, to, up);
	}

	public static String moveToUCIString(Move m)
	{
		String ret = squareToString(m.getFrom()) + squareToString(m.getTo());
		if (m.hasUp())
		{
			int up = m.getUp();
			int n = (Piece.isBlack(up) ? up - (Piece.BKING - Piece.WKING) : up) - Piece.WQUEEN;
			ret += PROMOTION_LETTERS.charAt(n);
		}
		return ret;
	}

	public static String nag2Str(int nag)
	{
		if (nag > 0 && nag < NAG_SYMBOLS.length)
			return NAG_SYMBOLS[nag];
		return "$" + nag;
	}

	/**
	 * The NAG a move suffix such as "!?" stands for, or 0.
	 */
	static int str2Nag(String s)
	{
		for (int n = 1; n < NAG_SYMBOLS.length; n++)
		{
			if (NAG_SYMBOLS[n].equals(s))
				return n;
		}
		return 0;
	}
}
