package com.synodor.chess.logic;

/*
 * A PGN token (type and text), together with the interface that receives
 * the tokens of a game tree.
 */
public class PgnToken
{
	/*
	 * Token types
	 */
	public static final int STRING = 0, INTEGER = 1, PERIOD = 2, ASTERISK = 3,
		LEFT_BRACKET = 4, RIGHT_BRACKET = 5, LEFT_PAREN = 6, RIGHT_PAREN = 7,
		NAG = 8, SYMBOL = 9, COMMENT = 10, EOF = 11, TAG = 12, RESULT = 13;
	
	/**
	 * One of the type constants above.
	 */
	int type;
	String token;
	
	PgnToken(int type, String token)
	{
		this.type = type;
		this.token = token;
	}
	
	/**
	 * Receives the tokens of a game tree; GameTree clears it and then walks the tree into it.
	 */
	public interface PgnTokenReceiver
	{
		public boolean isUpToDate(); 
		public void clear();
		public void setCurrent(GameNode current);
		public void processToken(GameNode moveNode, int location, String token);
	}
}
