package com.synodor.chess.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of the game tree: the move that leads to it from its parent, its annotations and its
 * continuations. Nodes are compared by identity.
 */
public class GameNode
{
	GameNode parent;
	List<GameNode> children = new ArrayList<GameNode>();
	/** The move from the parent's position, null until the move text is resolved. */
	Move move;
	UndoInfo ui;
	String moveStr;
	int defaultChild;
	/** Remaining time of the side that made the move, Integer.MIN_VALUE when unknown. */
	int remainingTime;
	int nag;
	String preComment;
	String postComment;
	/** Set once the move was checked against the parent's position. */
	private boolean verified;

	/**
	 * The root node, which holds no move.
	 */
	public GameNode()
	{
		this(null, "", Integer.MIN_VALUE, 0, "", "");
	}

	public GameNode(GameNode parent, String moveStr, int remainingTime, int nag, String preComment, String postComment)
	{
		this.parent = parent;
		this.moveStr = moveStr;
		this.remainingTime = remainingTime;
		this.nag = nag;
		this.preComment = preComment;
		this.postComment = postComment;
	}

	public GameNode getParent()
	{
		return parent;
	}

	/**
	 * Resolves the children's moves in pos, the position at this node: drops those that are not
	 * legal there and writes each move text the way the rule prints it. Returns true if any child
	 * changed.
	 */
	boolean verifyChildren(Rule rule, Position pos)
	{
		boolean changed = false;
		List<Move> legal = null;
		for (int i = children.size() - 1; i >= 0; i--)
		{
			GameNode child = children.get(i);
			if (child.verified)
				continue;
			if (child.move == null)
			{
				child.move = ChessUtil.UCIstringToMove(child.moveStr);
				if (child.move == null)
					child.move = rule.stringToMove(pos, child.moveStr);
			}
			if (child.move != null)
			{
				if (legal == null)
					legal = rule.getLegalMoves(pos);
				if (!legal.contains(child.move))
					child.move = null;
			}
			if (child.move == null)
			{
				children.remove(i);
				changed = true;
				continue;
			}
			String str = rule.moveToString(pos, child.move);
			if (!str.equals(child.moveStr))
			{
				child.moveStr = str;
				changed = true;
			}
			if (child.ui == null)
				child.ui = new UndoInfo();
			child.verified = true;
		}
		if (defaultChild >= children.size())
			defaultChild = 0;
		return changed;
	}

	/**
	 * The child index taken at each level from the root down to this node.
	 */
	List<Integer> getPathFromRoot()
	{
		List<Integer> path = new ArrayList<Integer>();
		GameNode node = this;
		while (node.parent != null)
		{
			path.add(node.parent.children.indexOf(node));
			node = node.parent;
		}
		Collections.reverse(path);
		return path;
	}
}
