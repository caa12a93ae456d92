/*
 * Converts between a GameTree and PGN text. Writing goes through pgnTreeWalker, which sends tags,
 * moves, numbers, comments, NAGs and variations as tokens to any receiver; PgnWriter is the
 * receiver that lays them out as text. Reading tokenizes the text and takes the tag section. It
 * then builds nodes that hold only the raw move text, and verifyTree resolves them against their
 * positions. The listener is attached and told of the tree only after that last step.
 */
package com.synodor.chess.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PGN for a GameTree: the token walker that feeds a PgnTokenReceiver, the writer built on it and
 * the reader.
 */
class PgnFormat
{
	/**
	 * Computed once; the walker writes SetUp and FEN only when the tree's start position gives a
	 * different FEN.
	 */
	private static final String FEN_START = PositionBuilder.toFEN(PositionBuilder.createStart());

	/**
	 * Emits the tags and the move text of the tree, main line first (child 0) with the other
	 * children as variations, then the result and EOF.
	 */
	static void pgnTreeWalker(GameTree tree, PgnToken.PgnTokenReceiver r)
	{
		addTag(r, "Event", tree.event);
		addTag(r, "Site", tree.site);
		addTag(r, "Date", tree.date);
		addTag(r, "Round", tree.round);
		addTag(r, "White", tree.white);
		addTag(r, "Black", tree.black);
		addTag(r, "Result", tree.result.name);
		// The test is for the exact class, so a subclass of RuleStandard still gets a Variant tag.
		if (tree.rule.getClass() != RuleStandard.class)
			addTag(r, "Variant", tree.rule.getVariantTag());
		String fen = PositionBuilder.toFEN(tree.startPos);
		if (!fen.equals(FEN_START))
		{
			addTag(r, "SetUp", "1");
			addTag(r, "FEN", fen);
		}
		for (GameTree.TagPair tp : tree.tagPairs)
			addTag(r, tp.tagName, tp.tagValue);

		// needNumber starts true, so the first move always carries its number; a start position
		// with black to move at ply 1 gives "1...".
		walkLine(r, tree.rootNode, tree.startPos.getIndex(), true);

		// An unknown result ends the move text with "*", any other with its PGN name such as
		// "1-0".
		if (tree.result == GameResult.UNKNOWN)
			r.processToken(null, PgnToken.ASTERISK, "*");
		else
			r.processToken(null, PgnToken.RESULT, tree.result.name);
		r.processToken(null, PgnToken.EOF, "");
	}

	private static void addTag(PgnToken.PgnTokenReceiver r, String name, String value)
	{
		r.processToken(null, PgnToken.LEFT_BRACKET, "[");
		r.processToken(null, PgnToken.TAG, name);
		r.processToken(null, PgnToken.STRING, value);
		r.processToken(null, PgnToken.RIGHT_BRACKET, "]");
	}

	/**
	 * Emits the line that continues from node, whose position has ply index ply.
	 */
	private static void walkLine(PgnToken.PgnTokenReceiver r, GameNode node, int ply, boolean needNumber)
	{
		// Each step emits child 0, then each other child as a parenthesised variation walked
		// recursively, then descends into child 0. For example, with e4 and d4 from the root and
		// replies e5 and d5: "1. e4 (1. d4 d5) 1... e5". After the variation, needNumber is true,
		// so e5 at ply 1 gets "1...".
		while (!node.children.isEmpty())
		{
			GameNode main = node.children.get(0);
			needNumber = addMove(r, main, ply, needNumber);
			for (int i = 1; i < node.children.size(); i++)
			{
				GameNode variation = node.children.get(i);
				r.processToken(null, PgnToken.LEFT_PAREN, "(");
				// A variation's first move replaces the main move at the same ply, so it is always
				// numbered.
				boolean number = addMove(r, variation, ply, true);
				walkLine(r, variation, ply + 1, number);
				r.processToken(null, PgnToken.RIGHT_PAREN, ")");
				needNumber = true;
			}
			node = main;
			ply++;
		}
	}

	/**
	 * Emits one move with its number and annotations; returns whether the next move needs its
	 * number.
	 */
	private static boolean addMove(PgnToken.PgnTokenReceiver r, GameNode node, int ply, boolean needNumber)
	{
		// A comment before a move breaks the text, so the move is numbered even for black.
		if (!isEmpty(node.preComment))
		{
			r.processToken(node, PgnToken.COMMENT, node.preComment);
			needNumber = true;
		}
		// Even plies are white's. White always gets "N."; black gets "N..." only when needNumber
		// is set. For example, ply 5 gives 5/2+1 = 3, written "3...".
		boolean white = (ply & 1) == 0;
		if (white || needNumber)
		{
			r.processToken(node, PgnToken.INTEGER, String.valueOf(ply / 2 + 1));
			for (int n = white ? 1 : 3; n > 0; n--)
				r.processToken(node, PgnToken.PERIOD, ".");
		}
		r.processToken(node, PgnToken.SYMBOL, node.moveStr);
		if (node.nag > 0)
			r.processToken(node, PgnToken.NAG, String.valueOf(node.nag));
		// After a comment, the next move needs its number again.
		if (!isEmpty(node.postComment))
		{
			r.processToken(node, PgnToken.COMMENT, node.postComment);
			return true;
		}
		return false;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * PGN text of the tree.
	 */
	static String toPgn(GameTree tree)
	{
		PgnWriter writer = new PgnWriter();
		pgnTreeWalker(tree, writer);
		return writer.text.toString();
	}

	/**
	 * Builds PGN text from the walker's tokens, the tags one a line and the move text wrapped
	 * below them.
	 */
	private static class PgnWriter implements PgnToken.PgnTokenReceiver
	{
		private static final int LINE_LENGTH = 80;
		/**
		 * text takes the tag lines at once; line collects the move text until EOF joins it on.
		 */
		final StringBuilder text = new StringBuilder();
		private final StringBuilder line = new StringBuilder();
		/**
		 * When true, the next word is appended with no space and no wrap check. It is set after
		 * "(" and after a move number.
		 */
		private boolean glue;

		@Override
		public boolean isUpToDate()
		{
			return true;
		}

		@Override
		public void clear()
		{
			text.setLength(0);
			line.setLength(0);
		}

		@Override
		public void setCurrent(GameNode current)
		{
		}

		@Override
		public void processToken(GameNode moveNode, int type, String token)
		{
			switch (type)
			{
			case PgnToken.LEFT_BRACKET:
				text.append('[');
				break;
			case PgnToken.TAG:
				text.append(token);
				break;
			case PgnToken.STRING:
				// Backslashes are escaped before quotes, so the backslashes added for quotes are
				// not doubled again; a"b is written as "a\"b".
				text.append(" \"").append(token.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				break;
			case PgnToken.RIGHT_BRACKET:
				text.append("]\n");
				break;
			case PgnToken.PERIOD:
				line.append('.');
				// Periods stick to the number before them, and clearing glue puts a space before
				// the move.
				glue = false;
				break;
			case PgnToken.LEFT_PAREN:
				word("(");
				glue = true;
				break;
			case PgnToken.RIGHT_PAREN:
				// A closing parenthesis sticks to the word before it, as in "d5)".
				line.append(')');
				break;
			case PgnToken.NAG:
				word("$" + token);
				break;
			case PgnToken.COMMENT:
				// Each '}' inside the comment becomes ')', so the comment cannot end early.
				word("{" + token.replace('}', ')') + "}");
				break;
			case PgnToken.EOF:
				// The blank line separates the tags from the move text; line is emptied for the
				// next game.
				text.append('\n').append(line).append('\n');
				line.setLength(0);
				break;
			default:
				word(token);
				// Sticks the following token to the number, so "(" then "1" gives "(1".
				glue = type == PgnToken.INTEGER;
				break;
			}
		}

		private void word(String w)
		{
			if (glue)
			{
				line.append(w);
				glue = false;
				return;
			}
			// Counts the characters after the last newline in line, where lastIndexOf gives -1
			// when there is none. A word that would bring that row to 80 or more starts a new row;
			// for example, a row of 77 plus a 3-letter word breaks. Otherwise a space goes before
			// the word, unless line is empty.
			int lastBreak = line.lastIndexOf("\n");
			if (line.length() - lastBreak - 1 + w.length() >= LINE_LENGTH)
				line.append('\n');
			else if (line.length() > 0)
				line.append(' ');
			line.append(w);
		}
	}

	// ---------- reader ----------

	/**
	 * Reads the first game of a PGN text into a new tree: Variant picks the rule, SetUp/FEN the
	 * start position, the other tags become headers, and the move text with its comments, NAGs
	 * and variations becomes the tree. Moves that are not legal are dropped with what follows
	 * them. The tree's cursor is at the root.
	 */
	static GameTree readPgn(String pgn, PgnToken.PgnTokenReceiver r)
	{
		// Null text reads as empty, which gives a tree holding only the start position.
		List<PgnToken> tokens = tokenize(pgn == null ? "" : pgn);
		Map<String, String> tags = new LinkedHashMap<String, String>();
		int i = 0;
		// Each tag takes the two tokens after '[' as name and value, then skips to past the next
		// ']'. For a repeated tag name, the later value wins.
		while (i + 3 < tokens.size() && tokens.get(i).type == PgnToken.LEFT_BRACKET)
		{
			tags.put(tokens.get(i + 1).token, tokens.get(i + 2).token);
			i += 3;
			while (i < tokens.size() && tokens.get(i).type != PgnToken.RIGHT_BRACKET)
				i++;
			i++;
		}

		// Variant, FEN and SetUp are removed so that they do not end up among the headers. The
		// listener stays null while the tree is built.
		GameTree tree = new GameTree(RuleBuilder.create(tags.remove("Variant")), null);
		String fen = tags.remove("FEN");
		tags.remove("SetUp");
		// When there is no FEN, or PositionBuilder gives null for it, the standard start is used.
		Position start = fen == null ? null : PositionBuilder.create(fen);
		tree.setStartPos(start == null ? PositionBuilder.createStart() : start);
		Map<String, String> headers = new HashMap<String, String>(tags);
		tree.setHeaders(headers);

		// parent is where the next move attaches. last is the newest node of the current line and
		// is null just after '('. The stack keeps the parent at each open variation.
		GameNode parent = tree.rootNode;
		GameNode last = null;
		String preComment = "";
		List<GameNode> stack = new ArrayList<GameNode>();
		for (; i < tokens.size(); i++)
		{
			PgnToken t = tokens.get(i);
			switch (t.type)
			{
			case PgnToken.SYMBOL:
				GameResult result = GameResult.nameOf(t.token);
				// GameResult.nameOf("*") gives UNKNOWN, so "*" needs its own test. At top level a
				// result ends reading; inside a variation it is skipped.
				if (result != GameResult.UNKNOWN || t.token.equals("*"))
				{
					if (stack.isEmpty())
						i = tokens.size();
					break;
				}
				String move = t.token;
				int nag = 0;
				int end = move.length();
				// A trailing run of '!' and '?' becomes the NAG: "e4!?" gives end 2, NAG 5, move
				// "e4". A run with no symbol, such as "!!!", gives NAG 0.
				while (end > 0 && (move.charAt(end - 1) == '!' || move.charAt(end - 1) == '?'))
					end--;
				if (end < move.length())
				{
					nag = ChessUtil.str2Nag(move.substring(end));
					move = move.substring(0, end);
				}
				// The new node becomes parent, so the next move continues this line. Its move text
				// stays unresolved until verifyTree.
				last = new GameNode(parent, move, Integer.MIN_VALUE, nag, preComment, "");
				parent.children.add(last);
				parent = last;
				preComment = "";
				break;
			case PgnToken.NAG:
				// A "$n" replaces any suffix NAG. An empty or overflowing number gives 0.
				if (last != null)
					last.nag = parseInt(t.token);
				break;
			case PgnToken.COMMENT:
				// A comment right after a move joins that move's post comment; otherwise it waits
				// as the pre comment of the next move.
				if (last != null && last == parent)
					last.postComment = join(last.postComment, t.token);
				else
					preComment = join(preComment, t.token);
				break;
			case PgnToken.LEFT_PAREN:
				// '(' opens an alternative to the last move: the current parent is saved, and new
				// moves attach to the last move's parent. A '(' with no move before it in the line
				// is ignored.
				if (last != null && last == parent)
				{
					stack.add(parent);
					parent = last.parent;
					last = null;
				}
				break;
			case PgnToken.RIGHT_PAREN:
				// The saved move becomes both parent and last again, so a comment or NAG after ')'
				// attaches to it.
				if (!stack.isEmpty())
				{
					parent = stack.remove(stack.size() - 1);
					last = parent;
				}
				break;
			default:
				break;
			}
		}

		// Walks a copy of the cursor position, which is still the start position, so the tree's
		// own position is left unchanged.
		verifyTree(tree.rule, tree.rootNode, new Position(tree.currentPos));
		tree.gameStateListener = r;
		tree.updateListener();
		return tree;
	}

	/**
	 * Depth first: resolves node's children in pos, then plays each surviving child, recurses into
	 * it and undoes the move. This brings pos back to node's position before the next sibling.
	 * Children dropped by verifyChildren are never entered, so their subtrees go with them.
	 */
	private static void verifyTree(Rule rule, GameNode node, Position pos)
	{
		node.verifyChildren(rule, pos);
		for (GameNode child : node.children)
		{
			UndoInfo ui = new UndoInfo();
			rule.makeMove(pos, child.move, ui);
			verifyTree(rule, child, pos);
			rule.undoMove(pos, child.move, ui);
		}
	}

	private static String join(String a, String b)
	{
		// Pieces are trimmed and joined by one space: "" with " good " gives "good", then " move"
		// gives "good move".
		return a.length() == 0 ? b.trim() : a + " " + b.trim();
	}

	private static int parseInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Splits PGN text into tokens. Move numbers come out as INTEGER and PERIOD, results and moves
	 * as SYMBOL.
	 */
	private static List<PgnToken> tokenize(String s)
	{
		List<PgnToken> tokens = new ArrayList<PgnToken>();
		int n = s.length();
		int i = 0;
		while (i < n)
		{
			char c = s.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '%' && (i == 0 || s.charAt(i - 1) == '\n') || c == ';')
			{
				int e = s.indexOf('\n', i);
				String text = s.substring(i + 1, e < 0 ? n : e);
				if (c == ';')
					tokens.add(new PgnToken(PgnToken.COMMENT, text));
				i = e < 0 ? n : e;
			}
			else if (c == '"')
			{
				StringBuilder sb = new StringBuilder();
				i++;
				// A backslash makes the next character literal. An unclosed string runs to the end
				// of the text.
				while (i < n && s.charAt(i) != '"')
				{
					if (s.charAt(i) == '\\' && i + 1 < n)
						i++;
					sb.append(s.charAt(i++));
				}
				i++;
				tokens.add(new PgnToken(PgnToken.STRING, sb.toString()));
			}
			else if (c == '{')
			{
				// The first '}' ends the comment; an unclosed comment runs to the end of the text.
				int e = s.indexOf('}', i);
				tokens.add(new PgnToken(PgnToken.COMMENT, s.substring(i + 1, e < 0 ? n : e)));
				i = e < 0 ? n : e + 1;
			}
			else if (c == '$')
			{
				int e = i + 1;
				while (e < n && Character.isDigit(s.charAt(e)))
					e++;
				tokens.add(new PgnToken(PgnToken.NAG, s.substring(i + 1, e)));
				i = e;
			}
			else if ("[]().*".indexOf(c) >= 0)
			{
				// '.' becomes PERIOD and '*' becomes a SYMBOL, which the reader treats as a
				// result.
				int type = "[]().*".indexOf(c);
				int[] types = {PgnToken.LEFT_BRACKET, PgnToken.RIGHT_BRACKET, PgnToken.LEFT_PAREN,
						PgnToken.RIGHT_PAREN, PgnToken.PERIOD, PgnToken.SYMBOL};
				tokens.add(new PgnToken(types[type], String.valueOf(c)));
				i++;
			}
			else
			{
				int e = i;
				// "12.e4" splits into "12", ".", "e4". Only a stray '}' can stop a word at its
				// first character; it is then skipped.
				while (e < n && !Character.isWhitespace(s.charAt(e)) && "[](){}.;\"$".indexOf(s.charAt(e)) < 0)
					e++;
				if (e == i)
				{
					i++;
					continue;
				}
				String word = s.substring(i, e);
				// Only all-digit words, the move numbers, are INTEGER; "1-0" and "1/2-1/2" are
				// SYMBOLs.
				tokens.add(new PgnToken(word.matches("\\d+") ? PgnToken.INTEGER : PgnToken.SYMBOL, word));
				i = e;
			}
		}
		return tokens;
	}
}
