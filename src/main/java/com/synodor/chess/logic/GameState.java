package com.synodor.chess.logic;

/**
 * The state of the current position of a game.
 */
public enum GameState
{
	ALIVE,
	/** White has mated. */
	WHITE_MATE,
	/** Black has mated. */
	BLACK_MATE,
	STALEMATE,
	/** Threefold repetition. */
	DRAW_REP,
	/** Fifty moves without a pawn move or a capture. */
	DRAW_50,
	/** Neither side has the material to mate. */
	DRAW_NO_MATE,
	/** Pawn game: a pawn has been promoted. */
	PAWN_UP,
	/** Pawn game: the side to move has no piece left. */
	KILL_ALL
}
