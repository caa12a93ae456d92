/*
 * Draws a board under Robolectric's native graphics, first with a white queen on a1 and the two
 * kings, then with an empty position, and compares the a1 square in the two bitmaps. The empty
 * draw must still paint the board's centre, so the squares are painted even with no pieces.
 */
package com.synodor.chess.board;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.synodor.chess.logic.PositionBuilder;
import com.synodor.chess.logic.RuleBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode makes Canvas calls write real pixels into the Bitmap, which the pixel comparisons
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardViewTest {

    @Test
    public void boardDrawsAPositionWithItsPieces() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BoardView board = new BoardView(activity);
        board.setRule(RuleBuilder.standard);
        board.setStyle(BoardStyleBuilder.create(activity, 0, 1));
        board.setPosition(PositionBuilder.create("4k3/8/8/8/8/8/8/Q3K3 w - - 0 1"));
        activity.setContentView(board);
        board.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));

        Bitmap empty = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        board.setPosition(PositionBuilder.create("8/8/8/8/8/8/8/8 w - - 0 1"));
        board.draw(new Canvas(empty));
        // The queen's square (a1) differs once its piece is drawn.
        int[] withQueen = new int[50 * 50];
        int[] without = new int[50 * 50];
        // At 400 pixels for eight ranks a square is 50 pixels, so a1, at the bottom left, is the
        // block starting at x 0 and y 350, read with a stride of 50.
        bitmap.getPixels(withQueen, 0, 50, 0, 350, 50, 50);
        empty.getPixels(without, 0, 50, 0, 350, 50, 50);
        boolean differs = false;
        for (int i = 0; i < withQueen.length; i++) {
            differs |= withQueen[i] != without[i];
        }
        assertTrue(differs);
        assertNotEquals(Color.TRANSPARENT, empty.getPixel(200, 200));
    }
}
