/*
 * Round-trips PGN text through Game in three cases: headers with escaped quotes, a comment, an
 * annotation glyph and a variation; a variant game with a FEN start; and a Chess960 castle. Each
 * test reads text into a Game, writes it back, and checks the text and the position reached by
 * replaying the moves.
 */
package com.synodor.chess.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgnFormatTest {

	@Test
	public void pgnWithHeadersVariationsAndCommentsReadsBack() {
		String pgn = "[Event \"Club \\\"open\\\"\"]\n[Site \"Here\"]\n[Round \"2\"]\n[White \"A\"]\n[Black \"B\"]\n"
				+ "[Result \"1-0\"]\n[WhiteElo \"1500\"]\n\n"
				+ "1. e4 {king pawn} e5 2. Nf3! (2. f4 exf4 $2) 2... Nc6 3. Bb5 a6 4. O-O 1-0\n";
		Game game = new Game(pgn, null, 0, 0);
		// A parsed game starts at its first position, with its moves ahead of it to redo.
		assertTrue(game.canRedoMove());
		Map<String, String> headers = new HashMap<String, String>();
		game.getHeaders(headers);
		assertEquals("Club \"open\"", headers.get("Event"));
		assertEquals("1-0", headers.get("Result"));
		assertEquals("1500", headers.get("WhiteElo"));

		String out = game.toPgn();
		String moves = out.replaceAll("\\s+", " ");
		// The ! suffix is written back as the numeric glyph $1, and after a comment or a variation
		// black's move carries its own number, as in 2... Nc6.
		assertTrue(out, moves.contains("2. Nf3 $1 (2. f4 exf4 $2) 2... Nc6 3. Bb5 a6 4. O-O 1-0"));
		assertTrue(out, moves.contains("1. e4 {king pawn} 1... e5"));
		Game again = new Game(out, null, 0, 0);
		assertEquals(out, again.toPgn());
		while (again.canRedoMove()) {
			again.redoMove();
		}
		// After 4. O-O black is to move in move 4, only black's castling rights are left, and the
		// half-move clock is 1 because a6 reset it and castling neither moves a pawn nor captures.
		assertEquals("r1bqkbnr/1ppp1ppp/p1n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQ1RK1 b kq - 1 4", again.getCurrentPos().toString());
	}

	@Test
	public void variantGameKeepsItsFenAndVariant() {
		Position start = PositionBuilder.create("rnbq1bnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQ1BNR w - - 0 1");
		Game game = new Game(RuleBuilder.pawn, start, null, 0, 0);
		game.addMoveToGameTree(ChessUtil.UCIstringToMove("e2e4"));
		game.addMoveToGameTree(ChessUtil.UCIstringToMove("d7d5"));
		game.addMoveToGameTree(ChessUtil.UCIstringToMove("e4d5"));
		game.setResult(GameResult.valueOf(3));
		String pgn = game.toPgn();
		assertTrue(pgn, pgn.contains("[Variant \"Pawn\"]"));
		assertTrue(pgn, pgn.contains("[FEN \"rnbq1bnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQ1BNR w - - 0 1\"]"));

		Game read = new Game(pgn, null, 0, 0);
		assertSame(RuleBuilder.pawn, read.getRule());
		assertEquals(start.toString(), read.getCurrentPos().toString());
		read.redoMove();
		read.redoMove();
		read.redoMove();
		assertArrayEquals(game.getMainMoveList(), read.getMainMoveList());
		assertEquals(pgn, read.toPgn());
	}

	@Test
	public void chess960CastleMovesTheKingOntoItsRook() {
		String pgn = "[Variant \"Chess960\"]\n[FEN \"bqnbrkrn/pppppppp/8/8/8/8/PPPPPPPP/BQNBRKRN w KQkq - 0 1\"]\n\n"
				+ "1. O-O *";
		Game game = new Game(pgn, null, 0, 0);
		assertSame(RuleBuilder.chess960, game.getRule());
		game.redoMove();
		// Squares count from a1 as 0, so f1 is 5 and g1 is 6: the king moves onto the g1 rook's
		// square, and the result puts the king on g1 and the rook on f1.
		assertEquals(Move.create(5, 6, 0), game.getCurrentMove());
		assertEquals("bqnbrkrn/pppppppp/8/8/8/8/PPPPPPPP/BQNBRRKN b kq - 1 1", game.getCurrentPos().toString());
		game.undoMove();
		assertEquals("bqnbrkrn/pppppppp/8/8/8/8/PPPPPPPP/BQNBRKRN w KQkq - 0 1", game.getCurrentPos().toString());
	}
}
