/*
 * Tests the standard rule's move generation, SAN writing and reading, game states, variant lookup,
 * the pawn variant, the clock and position bytes. perft checks node counts and, as it goes, that
 * undoing each move restores the position. stateAfter plays SAN moves through a Game and reports
 * the state it ends in.
 */
package com.synodor.chess.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleStandardTest {
	private static final String KIWIPETE = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1";
	/**
	 * create(null) yields the standard rule, as variantTagsPickTheirRules asserts, so this is the
	 * same object as RuleBuilder.standard.
	 */
	private final Rule rule = RuleBuilder.create(null);

	/**
	 * At depth 1 it returns the legal move count without playing the moves. Deeper, each move is
	 * made on pos in place, counted below, and undone with the UndoInfo that makeMove filled. The
	 * position is then compared with a copy taken before the move, so an undo that loses any state
	 * fails here.
	 */
	private long perft(Rule rule, Position pos, int depth) {
		List<Move> moves = rule.getLegalMoves(pos);
		if (depth == 1) {
			return moves.size();
		}
		long n = 0;
		for (Move m : moves) {
			Position before = new Position(pos);
			UndoInfo ui = new UndoInfo();
			rule.makeMove(pos, m, ui);
			n += perft(rule, pos, depth - 1);
			rule.undoMove(pos, m, ui);
			assertEquals(before, pos);
		}
		return n;
	}

	private Position fen(String fen) {
		Position pos = PositionBuilder.create(fen);
		rule.fixup(pos);
		return pos;
	}

	@Test
	public void perftCountsMatchKnownValues() {
		assertEquals(8902, perft(rule, fen(PositionBuilder.toFEN(PositionBuilder.createStart())), 3));
		// Castling both ways, en passant and promotions.
		assertEquals(97862, perft(rule, fen(KIWIPETE), 3));
		assertEquals(2812, perft(rule, fen("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1"), 3));
		assertEquals(1486, perft(rule, fen("rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ - 1 8"), 2));
	}

	@Test
	public void sanIsWrittenAndReadBack() {
		Position pos = fen(KIWIPETE);
		for (Move m : rule.getLegalMoves(pos)) {
			assertSame(m, rule.stringToMove(pos, rule.moveToString(pos, m)));
		}
		// Squares count from a1 as 0, so 4 is e1, 6 is g1 and 2 is c1; castling is given as the
		// king's two-square move.
		assertEquals("O-O", rule.moveToString(pos, Move.create(4, 6, 0)));
		assertEquals("O-O-O", rule.moveToString(pos, Move.create(4, 2, 0)));
		assertSame(Move.create(4, 6, 0), rule.stringToMove(pos, "0-0"));
		assertEquals("Qxf6", rule.moveToString(pos, ChessUtil.UCIstringToMove("f3f6")));
		assertNull(rule.stringToMove(pos, "Ke3"));

		Position knights = fen("4k3/8/8/8/8/8/8/N1N1K2N w - - 0 1");
		// Knights on a1 and c1 both reach b3, so the file letter is added. Knights on h5 and h1
		// both reach g3 from the same file, so the rank digit is added instead.
		assertEquals("Nab3", rule.moveToString(knights, ChessUtil.UCIstringToMove("a1b3")));
		assertEquals("N1g3", rule.moveToString(fen("4k3/8/8/7N/8/8/8/4K2N w - - 0 1"), ChessUtil.UCIstringToMove("h1g3")));

		Position promo = fen("4k3/1P6/8/8/8/8/8/4K3 w - - 0 1");
		Move queen = ChessUtil.UCIstringToMove("b7b8q");
		assertEquals(Piece.WQUEEN, queen.getUp());
		// The new queen on b8 sees the black king along the eighth rank, hence the +.
		assertEquals("b8=Q+", rule.moveToString(promo, queen));
		assertSame(ChessUtil.UCIstringToMove("b7b8n"), rule.stringToMove(promo, "b8=N"));
		assertEquals(Piece.BROOK, ChessUtil.UCIstringToMove("a2a1r").getUp());
		assertEquals("a2a1r", ChessUtil.UCIstringToMove("a2a1r").toString());

		assertEquals("Qh4#", rule.moveToString(fen("rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq - 0 2"),
				ChessUtil.UCIstringToMove("d8h4")));
	}

	/**
	 * Each SAN move is parsed against the game's current position, and a move the game refuses
	 * fails the test with that move as the message.
	 */
	private GameState stateAfter(String fen, String... moves) {
		Game game = new Game(RuleBuilder.standard, PositionBuilder.create(fen), null, 0, 0);
		Position pos = game.getCurrentPos();
		for (String s : moves) {
			assertTrue(s, game.addMoveToGameTree(rule.stringToMove(pos, s)));
			pos = game.getCurrentPos();
		}
		return game.getCurrentGameState();
	}

	@Test
	public void gameStatesAreRecognised() {
		String start = PositionBuilder.toFEN(PositionBuilder.createStart());
		assertEquals(GameState.BLACK_MATE, stateAfter(start, "f3", "e5", "g4", "Qh4"));
		assertEquals(GameState.WHITE_MATE, stateAfter("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", "Ra8"));
		assertEquals(GameState.STALEMATE, stateAfter("7k/8/8/8/8/8/8/5QK1 w - - 0 1", "Qf7"));
		assertEquals(GameState.ALIVE, stateAfter(start, "Nf3", "Nf6", "Ng1", "Ng8"));
		assertEquals(GameState.DRAW_REP, stateAfter(start, "Nf3", "Nf6", "Ng1", "Ng8", "Nf3", "Nf6", "Ng1", "Ng8"));
		// The half-move clock reaches 100 for the fifty-move draw: 98 plus a rook move is 99, 99
		// plus a rook move is 100, and a pawn move resets it.
		assertEquals(GameState.ALIVE, stateAfter("4k3/8/8/8/8/8/4P3/R3K3 w - - 98 80", "Ra2"));
		assertEquals(GameState.DRAW_50, stateAfter("4k3/8/8/8/8/8/4P3/R3K3 w - - 99 80", "Ra2"));
		assertEquals(GameState.ALIVE, stateAfter("4k3/8/8/8/8/8/4P3/R3K3 w - - 99 80", "e4"));
		assertEquals(GameState.DRAW_NO_MATE, stateAfter("4k3/8/8/8/8/8/8/2B1K3 w - - 0 1", "Bd2"));
		// Bishops on b8 and b2 both stand on dark squares, so neither side can mate. With the
		// black bishop on light c8 instead, mate stays possible and the game is alive.
		assertEquals(GameState.DRAW_NO_MATE, stateAfter("1b2k3/8/8/8/8/8/8/B3K3 w - - 0 1", "Bb2"));
		assertEquals(GameState.ALIVE, stateAfter("2b1k3/8/8/8/8/8/8/B3K3 w - - 0 1", "Bb2"));
	}

	@Test
	public void variantTagsPickTheirRules() {
		assertSame(RuleBuilder.standard, RuleBuilder.create("Standard"));
		assertSame(RuleBuilder.standard, RuleBuilder.create(null));
		assertSame(RuleBuilder.chess960, RuleBuilder.create("chess960"));
		assertSame(RuleBuilder.pawn, RuleBuilder.create("Pawn"));
	}

	@Test
	public void pawnGameIsWonByPromotion() {
		Position start = PositionBuilder.create("8/1p6/8/8/8/8/6P1/8 w - - 0 1");
		Game game = new Game(RuleBuilder.pawn, start, null, 0, 0);
		for (String m : new String[]{"g2g4", "b7b5", "g4g5", "b5b4", "g5g6", "b4b3", "g6g7", "b3b2"}) {
			assertTrue(game.addMoveToGameTree(ChessUtil.UCIstringToMove(m)));
			assertEquals(GameState.ALIVE, game.getCurrentGameState());
		}
		assertFalse(RuleBuilder.pawn.inCheck(game.getCurrentPos()));
		assertTrue(game.addMoveToGameTree(ChessUtil.UCIstringToMove("g7g8q")));
		assertEquals(GameState.PAWN_UP, game.getCurrentGameState());
		Set<Move> moves = new HashSet<Move>(Arrays.asList(game.getMainMoveList()));
		assertTrue(moves.contains(ChessUtil.UCIstringToMove("g7g8q")));
	}

	@Test
	public void clockTakesTheIncrementAfterEachMove() {
		// Times are in milliseconds: 60000 plus the 2000 increment after white's move gives 62000,
		// and the exact value shows no elapsed time is charged between these calls.
		Game game = new Game(RuleBuilder.standard, PositionBuilder.createStart(), null, 60000, 2000);
		assertEquals(60000, game.getRemainingTime(true));
		game.addMoveToGameTree(ChessUtil.UCIstringToMove("e2e4"));
		assertEquals(62000, game.getRemainingTime(true));
		game.addMoveToGameTree(ChessUtil.UCIstringToMove("e7e5"));
		assertEquals(62000, game.getRemainingTime(false));
		// e4e5 is blocked by black's pawn on e5, so it is refused and the game stays at index 2.
		assertFalse(game.addMoveToGameTree(ChessUtil.UCIstringToMove("e4e5")));
		assertEquals(2, game.getIndex());
		game.setBaseTime(true, 5000, 7000);
		assertEquals(5000, game.getRemainingTime(true));
		assertEquals(7000, game.getRemainingTime(false));
	}

	@Test
	public void positionBytesKeepTheClocks() {
		Position pos = PositionBuilder.create(PositionBuilder.toByteArray(fen("8/8/4k3/8/8/3K4/8/7R b - - 99 130")));
		assertEquals(99, pos.halfMoveClock);
		assertEquals(130, pos.fullMoveCounter);
		assertEquals("8/8/4k3/8/8/3K4/8/7R b - - 99 130", PositionBuilder.toFEN(pos));
	}
}
