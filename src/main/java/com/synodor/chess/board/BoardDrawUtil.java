/*
 * Renders a chess board onto an Android Canvas: checkered squares, optional coordinate labels and
 * frame, pieces, and overlays for a selected square, move hints, a scroll hint and move arrows.
 * Every method derives the same geometry from calFrame and calSpace. Each maps square index i to
 * screen column i%8 and row 7-i/8, so index 0 sits bottom-left, and uses 63-i instead when
 * BoardStyle.isHost is false, showing the board from the other side. createBoardBitmap runs
 * drawBoard then drawChess; the overlay methods draw over an already painted board and set the
 * Paint style and color they need on each call.
 */
package com.synodor.chess.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;

import com.synodor.chess.logic.Move;
import com.synodor.chess.logic.Piece;
import com.synodor.chess.logic.Position;

/**
 * 棋盘绘制工具类
 * 提供生成棋盘位图的方法
 * <p/>
 * the utils to create board bitmap by {@link ChessStyle} and position
 */
public class BoardDrawUtil {

    /*
     * 计算格子间隔
     */
    public static float calSpace(int screenWidth, BoardStyle boardStyle) {
        // With a frame the width splits into 18 parts: each square takes two and each frame strip
        // one. So 1080 px gives 120 px squares and 60 px frames (60 + 8*120 + 60 = 1080); without
        // a frame eight squares fill the width.
        return boardStyle.isHasFrame() ? 2 * screenWidth / 18.0f : screenWidth / 8.0f;
    }

    /*
     * 计算边框宽度
     */
    public static float calFrame(int screenWidth, BoardStyle boardStyle) {
        // Half a square when framed, matching calSpace so that eight squares plus two frames equal
        // screenWidth; zero otherwise.
        return boardStyle.isHasFrame() ? screenWidth / 18.0f : 0;
    }

    /**
     * 根据棋子分布情况和棋盘样式生成一张棋盘图片
     * create the background picture of the board by position and style
     *
     * @param position   棋子分布
     * @param size       the size of the board image
     * @param boardStyle 棋盘样式
     * @return 棋盘位图
     */
    public static Bitmap createBoardBitmap(Position position, int size, BoardStyle boardStyle) {
        // Square ARGB_8888 bitmap; the board is drawn at origin (0,0) with the same size, so it
        // fills the bitmap exactly.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas backCanvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The board must come first because drawBoard fills the canvas with white, which would
        // cover any pieces drawn before it.
        drawBoard(backCanvas, paint, 0, 0, size, boardStyle);
        // 绘制棋子
        drawChess(backCanvas, paint, position.getSquares(), 0, 0, size, boardStyle);
        backCanvas.save();
        backCanvas.restore();
        return bitmap;
    }

    /*
     * 绘制棋子
     */
    public static void drawChess(Canvas canvas, Paint paint, int[] squares, int mLeft, int mTop, int size, BoardStyle boardStyle) {
        // 棋盘边框宽
        float frameh = calFrame(size, boardStyle);
        // 格子间隔
        float space = calSpace(size, boardStyle);
        paint.setAntiAlias(true);
        // 绘制白子
        boolean wRotate = boardStyle.isRotate() && !boardStyle.isHost();
        for (int i = 0; i < 64; i++) {
            int row = 7 - i / 8, col = i % 8;
            // In the non-host view screen cell i shows square 63-i, turning the board 180 degrees:
            // cell 0 at the bottom-left shows square 63.
            int code = squares[boardStyle.isHost() ? i : 63 - i];
            // Only white codes are drawn in this pass; black pieces get a second pass with their
            // own ChessStyle.
            if (!Piece.isWhite(code)) continue;
            // With rotate on, the pieces of the side drawn at the top are turned upside down about
            // the cell center; white is at the top only when host is false.
            if (wRotate) canvas.rotate(180, mLeft + frameh + col * space + space / 2, mTop + frameh + row * space + space / 2);
            boardStyle.getwChessStyle().drawPiece(canvas, code, mLeft + frameh + col * space, mTop + frameh + row * space, space);
            // A second 180-degree turn about the same point undoes the first, so the canvas matrix
            // is normal again for the next cell.
            if (wRotate) canvas.rotate(180, mLeft + frameh + col * space + space / 2, mTop + frameh + row * space + space / 2);
        }
        // 绘制黑子
        boolean bRotate = boardStyle.isRotate() && boardStyle.isHost();
        // Black is at the top when host is true, so that is when its pieces are rotated.
        for (int i = 0; i < 64; i++) {
            int row = 7 - i / 8, col = i % 8;
            int code = squares[boardStyle.isHost() ? i : 63 - i];
            if (!Piece.isBlack(code)) continue;
            if (bRotate) canvas.rotate(180, mLeft + frameh + col * space + space / 2, mTop + frameh + row * space + space / 2);
            boardStyle.getbChessStyle().drawPiece(canvas, code, mLeft + frameh + col * space, mTop + frameh + row * space, space);
            if (bRotate) canvas.rotate(180, mLeft + frameh + col * space + space / 2, mTop + frameh + row * space + space / 2);
        }
    }

    /**
     * 绘制棋盘底图
     * 不会刷新画布Cache
     *
     * @param canvas 画布
     */
    public static void drawBoard(Canvas canvas, Paint paint, int mLeft, int mTop, int size, BoardStyle boardStyle) {
        // 棋盘边框宽
        float frameh = calFrame(size, boardStyle);
        // 格子间隔
        float space = calSpace(size, boardStyle);
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        //绘制棋盘颜色
        canvas.drawColor(Color.WHITE);
        // The white drawColor just before this covers the whole canvas clip regardless of mLeft
        // and mTop, so drawBoard must run before anything else on the canvas.
        RectF rect = new RectF();
        for (int i = 0; i < 64; i++) {
            int row = 7 - i / 8, col = i % 8;
            rect.left = mLeft + frameh + col * space;
            rect.right = mLeft + frameh + col * space + space;
            rect.top = mTop + frameh + row * space;
            rect.bottom = mTop + frameh + row * space + space;
            // (i ^ (i >> 3)) & 1 is the parity of column plus row. Cell 0 gives 0 and takes
            // bColor, cell 1 gives 1 and takes wColor, so the bottom-left cell is dark in either
            // view.
            paint.setColor(((i ^ (i >> 3)) & 1) != 0 ? boardStyle.getwColor() : boardStyle.getbColor());
            canvas.drawRect(rect, paint);
        }
        //绘制坐标标号
        if (boardStyle.isHasNum()) {
            if (boardStyle.isHasFrame()) {
                // Labels are 0.275 of a square high, so they fit in the half-square frame strip.
                float numSize = 0.55f * space * 0.5f;
                paint.setTextSize(numSize);
                paint.setFakeBoldText(true);
                FontMetrics fontMetrics = paint.getFontMetrics();
                // FontMetrics top is negative and bottom positive, so adding this to y centers the
                // text's glyph box vertically on y.
                float baseline = -(fontMetrics.top + fontMetrics.bottom) / 2.0f;
                paint.setTextAlign(Align.CENTER);
                paint.setColor(boardStyle.getbColor());
                for (int i = 0; i < 8; i++) {
                    // 97 is 'a' in ASCII, so the host view labels files a to h left to right, and
                    // 104-i gives h to a for the flipped view. The same letter goes in the top and
                    // bottom strips.
                    canvas.drawText(String.valueOf((char) (boardStyle.isHost() ? i + 97 : 104 - i)), mLeft + frameh + (i + .5f) * space, mTop + .5f * frameh + baseline, paint);
                    canvas.drawText(String.valueOf((char) (boardStyle.isHost() ? i + 97 : 104 - i)), mLeft + frameh + (i + .5f) * space, mTop + size - .5f * frameh + baseline, paint);
                    // Ranks run 8 down to 1 from the top in the host view and 1 to 8 otherwise, in
                    // the left and right strips.
                    canvas.drawText(String.valueOf(boardStyle.isHost() ? 8 - i : i + 1), mLeft + .5f * frameh, mTop + frameh + (i + .5f) * space + baseline, paint);
                    canvas.drawText(String.valueOf(boardStyle.isHost() ? 8 - i : i + 1), mLeft + size - .5f * frameh, mTop + frameh + (i + .5f) * space + baseline, paint);
                }
            } else {
                // Without a frame there is no margin, so smaller labels are placed inside the edge
                // cells.
                float numSize = 0.4f * space * 0.5f;
                paint.setTextSize(numSize);
                paint.setFakeBoldText(true);
                FontMetrics fontMetrics = paint.getFontMetrics();
                float baseline = -(fontMetrics.top + fontMetrics.bottom) / 2.0f;
                float offset = baseline / 2;
                for (int i = 0; i < 8; i++) {
                    paint.setTextAlign(Align.RIGHT);
                    // Letters sit at the bottom-right of each bottom-row cell. Column i there is
                    // dark when i is even, so the label takes the light color, and the dark one in
                    // odd columns, to stay readable.
                    paint.setColor(((i & 1) == 0) ? boardStyle.getwColor() : boardStyle.getbColor());
                    canvas.drawText(String.valueOf((char) (boardStyle.isHost() ? i + 97 : 104 - i)), mLeft + space * (i + 1.0f) - offset, mTop + size + baseline - offset - numSize / 2, paint);
                    paint.setTextAlign(Align.LEFT);
                    // Numbers sit at the top-left of each left-column cell, where the top cell (i
                    // = 0) is light, so its label uses the dark color, alternating downward.
                    paint.setColor(((i & 1) == 0) ? boardStyle.getbColor() : boardStyle.getwColor());
                    canvas.drawText(String.valueOf((boardStyle.isHost() ? 8 - i : i + 1)), mLeft + offset, mTop + space * i + baseline + numSize / 2 + offset, paint);
                }
            }
            // Reset so later text drawn with the shared Paint is not bold.
            paint.setFakeBoldText(false);
        }
        //绘制边框
        paint.setStyle(Style.STROKE);
        if (boardStyle.isHasFrame()) {
            // Stroke scales with the board: 3 px at 1080 px wide, 1 px at 360.
            paint.setStrokeWidth(3.0f * size / 1080);
            paint.setColor(boardStyle.getbColor());
            // Outlines exactly the 8 by 8 squares, on the inner edge of the frame strips.
            canvas.drawRect(mLeft + frameh, mTop + frameh, mLeft + frameh + 8.0f * space, mTop + frameh + 8.0f * space, paint);
        }
        //绘制灰色外边框
        paint.setStrokeWidth(2.0f);
        paint.setColor(0xFFBDBDBD);
        // This border is placed at the canvas origin with the full size, not at mLeft and mTop.
        canvas.drawRect(0, 0, size, size, paint);
    }

    /**
     * 绘制高亮的选中棋格
     * 不会刷新画布Cache
     *
     * @param canvas 画布
     * @param from   选中的格子，如果不在0到63之间则不绘制
     */
    public static void drawSelect(Canvas canvas, Paint paint, int from, int mLeft, int mTop, int size, BoardStyle boardStyle) {
        // Out-of-range values such as -1 mean no selection and draw nothing.
        if (from < 0 || from >= 64) return;
        float frameh = calFrame(size, boardStyle);
        float space = calSpace(size, boardStyle);
        // Converted to the screen cell, so the parity below follows the drawBoard rule: wSelColor
        // lands on light cells, bSelColor on dark ones.
        from = boardStyle.isHost() ? from : 63 - from;
        int row = 7 - from / 8, col = from % 8;
        RectF rect = new RectF();
        rect.left = mLeft + frameh + col * space;
        rect.right = mLeft + frameh + col * space + space;
        rect.top = mTop + frameh + row * space;
        rect.bottom = mTop + frameh + row * space + space;
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setColor(((from ^ (from >> 3)) & 1) != 0 ? boardStyle.getwSelColor() : boardStyle.getbSelColor());
        canvas.drawRect(rect, paint);
    }

    /**
     * 绘制高亮的走成棋格
     * 不会刷新画布Cache
     *
     * @param canvas           画布
     * @param scrollHintSquare 选中的格子，如果不在0到63之间则不绘制
     */
    public static void drawScrollHint(Canvas canvas, Paint paint, int scrollHintSquare, int mLeft, int mTop, int size, BoardStyle boardStyle) {
        if (scrollHintSquare < 0 || scrollHintSquare >= 64) return;
        float frameh = calFrame(size, boardStyle);
        float space = calSpace(size, boardStyle);
        scrollHintSquare = boardStyle.isHost() ? scrollHintSquare : 63 - scrollHintSquare;
        int row = 7 - scrollHintSquare / 8, col = scrollHintSquare % 8;
        RectF rect = new RectF();
        rect.left = mLeft + frameh + col * space;
        rect.right = mLeft + frameh + col * space + space;
        rect.top = mTop + frameh + row * space;
        rect.bottom = mTop + frameh + row * space + space;
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        // Black at alpha 30 of 255: a faint shade over whatever lies underneath.
        paint.setColor(0x1E000000);
        // The radius is a full square, so the disc spans two squares across and overlaps its
        // neighbours.
        canvas.drawCircle(mLeft + frameh + col * space + space / 2, mTop + frameh + row * space + space / 2, 1.0f * space, paint);
    }

    /**
     * 绘制提示格的位图
     * 不会刷新画布Cache
     *
     * @param canvas 画布
     * @param hint   提示格（64bit），如果为0则不绘制
     */
    public static void drawHint(Canvas canvas, Paint paint, long hint, int mLeft, int mTop, int size, BoardStyle boardStyle) {
        float frameh = calFrame(size, boardStyle);
        float space = calSpace(size, boardStyle);
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setColor(0x1E000000);
        for (int i = 0; i < 64; i++) {
            // Bit i of hint marks square i. The shift is done on a long because an int shift would
            // wrap for squares 32 to 63; with hint 0 every square is skipped.
            if (((long) 1 << i & hint) == 0) continue;
            int code = boardStyle.isHost() ? i : 63 - i;
            int row = 7 - code / 8, col = code % 8;
            // Dots are two fifths of a square across, centered in the cell.
            canvas.drawCircle(mLeft + frameh + col * space + space / 2, mTop + frameh + row * space + space / 2, space / 5.0f, paint);
        }
    }

    /**
     * 绘制箭头
     *
     * @param canvas 画布
     * @param move   箭头
     */
    public static void drawMove(Canvas canvas, Paint paint, Move move, int mLeft, int mTop, int size, int color, BoardStyle boardStyle) {
        if (move == null) return;
        float frameh = calFrame(size, boardStyle);
        float space = calSpace(size, boardStyle);
        // A square index splits into file x (0..7 left to right) and rank y (0..7 from the
        // bottom); the non-host view mirrors both.
        int fromX = move.getFrom() % 8;
        int fromY = move.getFrom() / 8;
        int toX = move.getTo() % 8;
        int toY = move.getTo() / 8;
        if (!boardStyle.isHost()) {
            fromX = 7 - fromX;
            fromY = 7 - fromY;
            toX = 7 - toX;
            toY = 7 - toY;
        }
        // The shaft is a sixth of a square wide; high is the arrowhead length, half a square.
        float wide = space / 6;
        float high = space / 2;
        // Screen y grows downward while rank grows upward, so fromY - toY is the on-screen y
        // change, and ag is the arrow direction on screen.
        double ag = Math.atan2(fromY - toY, toX - fromX);
        // Start and end are the two cell centers pulled 0.15 of a square toward each other along
        // ag. For e2 to e4 in the host view ag is -pi/2, giving startY 6.35 and endY 4.65 squares
        // below the board top.
        float startX = (float) (mLeft + frameh + fromX * space + .5f * space * (1 + .3 * Math.cos(ag)));
        float startY = (float) (mTop + frameh + (7 - fromY) * space + .5f * space * (1 + .3 * Math.sin(ag)));
        float endX = (float) (mLeft + frameh + toX * space + .5f * space * (1 - .3 * Math.cos(ag)));
        float endY = (float) (mTop + frameh + (7 - toY) * space + .5f * space * (1 - .3 * Math.sin(ag)));
        drawArrow(canvas, paint, wide, high, startX, startY, endX, endY, color);
    }

    private static void drawArrow(Canvas canvas, Paint paint, float wide, float high,
                                  float startX, float startY, float endX, float endY, int color) {
        // With the atan2 arguments swapped, pi/2 minus the result is the angle of the vector
        // pointing from the end back to the start.
        double bevel = 0.5 * Math.PI - Math.atan2(startX - endX, startY - endY);
        paint.setAntiAlias(true);
        paint.setStyle(Style.FILL);
        paint.setStrokeCap(Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(wide);
        // The shaft stops high short of the tip, at the base of the head, so its round cap is
        // hidden under the triangle instead of poking past the point.
        canvas.drawLine(startX, startY, (float) (endX + high * Math.cos(bevel)), (float) (endY + high * Math.sin(bevel)), paint);
        // Distance from the tip to each base corner of a head that is high long and high wide:
        // sqrt(high^2 + (high/2)^2).
        double edge = Math.pow(5.0, 0.5) * high / 2;
        // atan2(2,1) and atan2(2,-1) are the directions of (1,2) and (-1,2). Turned so the 2
        // points back along bevel, they reach the base corners at (±high/2, high) in the arrow's
        // own frame.
        double ang0 = Math.atan2(2, 1) + bevel - 0.5 * Math.PI;
        double ang1 = Math.atan2(2, -1) + bevel - 0.5 * Math.PI;
        Path path = new Path();
        path.moveTo(endX, endY);
        path.lineTo((float) (endX + Math.cos(ang0) * edge), (float) (endY + Math.sin(ang0) * edge));
        path.lineTo((float) (endX + Math.cos(ang1) * edge), (float) (endY + Math.sin(ang1) * edge));
        path.close();
        canvas.drawPath(path, paint);
    }

}
