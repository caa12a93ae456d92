package com.synodor.chess.logic;

import java.util.List;
import java.util.Map;

/**
 * A game: the tree of its moves under a rule, and the clocks of both sides.
 */
public class Game
{
	private final GameTree tree;
	private final TimeControl timeControl;

	/**
	 * A new game from start; time and add are the base time and increment in milliseconds.
	 */
	public Game(Rule rule, Position start, PgnToken.PgnTokenReceiver r, long time, long add)
	{
		tree = new GameTree(rule, r);
		tree.setStartPos(start);
		timeControl = new TimeControl(start.whiteMove(), time, add);
	}

	/**
	 * The game of a PGN text, its cursor at the start position.
	 */
	public Game(String pgn, PgnToken.PgnTokenReceiver r, long time, long add)
	{
		tree = PgnFormat.readPgn(pgn, r);
		timeControl = new TimeControl(tree.startPos.whiteMove(), time, add);
	}

	/**
	 * Plays the move from the current position, following the child that already holds it, and
	 * switches the clock. Returns false, changing nothing, if the move is not legal.
	 */
	public boolean addMoveToGameTree(Move m)
	{
		int idx = tree.variations().indexOf(m);
		if (idx < 0)
		{
			if (tree.addMove(m.toString(), 0, "", "") < 0)
				return false;
			idx = tree.variations().indexOf(m);
			if (idx < 0)
				return false;
		}
		tree.goForward(idx);
		timeControl.makeMove();
		return true;
	}

	/**
	 * A copy of the current position.
	 */
	public Position getCurrentPos()
	{
		return new Position(tree.currentPos);
	}

	public int getIndex()
	{
		return tree.currentPos.getIndex();
	}

	public void undoMove()
	{
		tree.goBack();
	}

	public void redoMove()
	{
		tree.goForward(-1);
	}

	public boolean canUndoMove()
	{
		return tree.currentNode != tree.rootNode;
	}

	public boolean canRedoMove()
	{
		return !tree.currentNode.children.isEmpty();
	}

	/**
	 * The move that led to the current position, null at the start.
	 */
	public Move getCurrentMove()
	{
		return tree.currentNode.move;
	}

	public GameNode getCurrentNode()
	{
		return tree.currentNode;
	}

	public boolean goNode(GameNode node)
	{
		return tree.goNode(node);
	}

	public void setHeaders(Map<String, String> headers)
	{
		tree.setHeaders(headers);
	}

	public void getHeaders(Map<String, String> headers)
	{
		tree.getHeaders(headers);
	}

	public void setResult(GameResult result)
	{
		tree.result = result;
	}

	public String toPgn()
	{
		return PgnFormat.toPgn(tree);
	}

	public GameState getCurrentGameState()
	{
		return tree.rule.getGameState(tree);
	}

	public boolean whiteMove()
	{
		return tree.currentPos.whiteMove();
	}

	/**
	 * The moves from the start along the current line and its default continuation.
	 */
	public Move[] getMainMoveList()
	{
		List<GameNode> nodes = tree.getCurrentMoveList().first;
		Move[] moves = new Move[nodes.size()];
		for (int i = 0; i < moves.length; i++)
			moves[i] = nodes.get(i).move;
		return moves;
	}

	public int getRemainingTime(boolean white)
	{
		return timeControl.getRemainingTime(white);
	}

	public void setBaseTime(boolean whiteMove, int whiteTime, int blackTime)
	{
		timeControl.setBaseTime(whiteMove, whiteTime, blackTime);
	}

	public void startTime()
	{
		timeControl.startTimer();
	}

	public void stopTime()
	{
		timeControl.stopTimer();
	}

	public Rule getRule()
	{
		return tree.rule;
	}
}
