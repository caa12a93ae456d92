/*
 * Looks up openings in the ECO book three ways: by a move list, by the continuations of a move
 * list, and by a regular expression on names. All moves come from play, so they match the book's
 * encoding. The book is fetched with the Robolectric application as its context.
 */
package com.synodor.chess.eco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.synodor.chess.logic.ChessUtil;
import com.synodor.chess.logic.Game;
import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.PositionBuilder;
import com.synodor.chess.logic.RuleBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EcoBookTest {

    /** The moves as a game records them, castles in the standard rule's encoding. */
    private static Move[] play(String... sans) {
        Game game = new Game(RuleBuilder.standard, PositionBuilder.createStart(), null, 0, 0);
        for (String san : sans) {
            game.addMoveToGameTree(RuleBuilder.standard.stringToMove(game.getCurrentPos(), san));
        }
        return game.getMainMoveList();
    }

    @Test
    public void lookupsFindTheBooksEntries() {
        EcoBook book = EcoBook.getInstance(RuntimeEnvironment.getApplication());
        Move[] berlin = play("e4", "e5", "Nf3", "Nc6", "Bb5", "Nf6", "O-O");
        // The queried line is an entry's full line, so the returned entry's moves equal the input.
        EcoEntry entry = book.queryEcoEntry(berlin);
        assertEquals("C65", entry.getEco());
        assertEquals("西班牙开局", entry.getOpn());
        assertEquals("柏林防御，短易位", entry.getVar());
        assertArrayEquals(berlin, entry.getMoves());

        EcoEntry past = book.queryEcoEntry(play("e4", "e5", "Nf3", "Nc6", "Bb5", "a6", "Ba4", "Nf6"));
        assertEquals("C70", past.getEco());
        assertEquals("莫菲防御", past.getVar());

        Set<String> next = new HashSet<String>();
        for (EcoEntry e : book.queryEcoNextEntries(play("d4", "d5", "c4"))) {
            // Index 3 is the fourth ply, black's reply after d4 d5 c4, printed in coordinate form,
            // so each element reads as a code followed by the move that continues the line.
            next.add(e.getEco() + " " + e.getMoves()[3]);
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("D20 d5c4", "D30 e7e6")), next);
        // No entry starts with a3, so the lookup gives an empty array rather than null.
        assertEquals(0, book.queryEcoNextEntries(play("a3")).length);

        EcoEntry[] sicilian = book.queryEcoEntries(Pattern.compile("西西里"));
        assertEquals(2, sicilian.length);
        assertEquals(ChessUtil.UCIstringToMove("c7c5"), sicilian[0].getMoves()[1]);
        assertEquals("B90", book.queryEcoEntries(Pattern.compile("纳道夫"))[0].getEco());
    }
}
