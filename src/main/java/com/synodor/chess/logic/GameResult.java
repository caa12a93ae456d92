package com.synodor.chess.logic;

/**
 * The result of a game; name is its PGN text. The int codes are the app's: 0 running, 1 white
 * wins, 2 black wins, 3 draw.
 */
public enum GameResult
{
	UNKNOWN("*"), WHITE_WIN("1-0"), BLACK_WIN("0-1"), DRAW("1/2-1/2");

	public final String name;

	GameResult(String name)
	{
		this.name = name;
	}

	public static GameResult nameOf(String name)
	{
		for (GameResult r : values())
		{
			if (r.name.equals(name))
				return r;
		}
		return UNKNOWN;
	}

	public static GameResult valueOf(int code)
	{
		return code > 0 && code < values().length ? values()[code] : UNKNOWN;
	}
}
