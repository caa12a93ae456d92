/*
 * Builds BoardStyle objects from two static tables: rows of square colors and rows of piece
 * drawable IDs. create and createBlind fill a new BoardStyle with the four colors of the chosen
 * boardResIds row and a ChessStyle from getChessStyle or getBlindChessStyle. Those getters build
 * each ChessStyleVector only on first request and cache it in static fields, so later calls for
 * the same set return the same instance, which keeps the Context passed the first time.
 * createDefault is create with piece set 0 and board row 0.
 */
package com.synodor.chess.board;

import android.content.Context;
import android.graphics.Color;

import com.synodor.chess.R;

public class BoardStyleBuilder {
    /**
     * Cache indexed by chessId, sized to match the 16 rows of chessResIds; a slot stays null until
     * getChessStyle first fills it.
     */
    private static ChessStyle[] chessStyles = new ChessStyle[16];
    /**
     * Single cached style for createBlind, filled on first use by getBlindChessStyle.
     */
    private static ChessStyle blindChessStyles;
    // Each row: white square, black square, selected white square, selected black square
    private static int[][] boardResIds = {
            {Color.WHITE, 0xFF7186B8, 0xFF22AC38, 0xFF009944},
            {0xFFFFFFDD, 0xFF86A666, 0xFFD6E882, 0xFFC0D075},
            {0xFFF9E7EF, 0xFFF980A5, 0xFFF6D7B5, 0xFFEBCDAC},
            {0xFFEEEEEE, 0xFF008080, 0xFF84CCC9, 0XFF6DABA8},
            {0xFFFBE4B0, 0xFFD08B16, 0xFFFCF171, 0XFFEEE362},
            {0xFFF0D9B5, 0xFFB58863, 0xFFF8B551, 0xFFEBA843},
            {0xFFC1AED6, 0xFF8F54A2, 0XFFFFF799, 0xFFFCF384},
            {0xFFDEE3E6, 0xFF8CA2AD, 0xFF7ECEF5, 0xFF74CAF4},
            {0xFFEEEEEE, 0xFF777777, 0xFFA0A0A0, 0XFF909090}
    };

    /**
     * Row chessId lists twelve drawable IDs; entry k is drawn for piece value k+1, since
     * ChessStyleVector subtracts one from the piece.
     */
    private static int[][] chessResIds = {
            {R.drawable.p0_1, R.drawable.p0_2, R.drawable.p0_3, R.drawable.p0_4,
                    R.drawable.p0_5, R.drawable.p0_6, R.drawable.p0_7, R.drawable.p0_8,
                    R.drawable.p0_9, R.drawable.p0_10, R.drawable.p0_11, R.drawable.p0_12},
            {R.drawable.p1_1, R.drawable.p1_2, R.drawable.p1_3, R.drawable.p1_4,
                    R.drawable.p1_5, R.drawable.p1_6, R.drawable.p1_7, R.drawable.p1_8,
                    R.drawable.p1_9, R.drawable.p1_10, R.drawable.p1_11, R.drawable.p1_12},
            {R.drawable.p2_1, R.drawable.p2_2, R.drawable.p2_3, R.drawable.p2_4,
                    R.drawable.p2_5, R.drawable.p2_6, R.drawable.p2_7, R.drawable.p2_8,
                    R.drawable.p2_9, R.drawable.p2_10, R.drawable.p2_11, R.drawable.p2_12},
            {R.drawable.p3_1, R.drawable.p3_2, R.drawable.p3_3, R.drawable.p3_4,
                    R.drawable.p3_5, R.drawable.p3_6, R.drawable.p3_7, R.drawable.p3_8,
                    R.drawable.p3_9, R.drawable.p3_10, R.drawable.p3_11, R.drawable.p3_12},
            {R.drawable.p4_1, R.drawable.p4_2, R.drawable.p4_3, R.drawable.p4_4,
                    R.drawable.p4_5, R.drawable.p4_6, R.drawable.p4_7, R.drawable.p4_8,
                    R.drawable.p4_9, R.drawable.p4_10, R.drawable.p4_11, R.drawable.p4_12},
            {R.drawable.p5_1, R.drawable.p5_2, R.drawable.p5_3, R.drawable.p5_4,
                    R.drawable.p5_5, R.drawable.p5_6, R.drawable.p5_7, R.drawable.p5_8,
                    R.drawable.p5_9, R.drawable.p5_10, R.drawable.p5_11, R.drawable.p5_12},
            {R.drawable.p6_1, R.drawable.p6_2, R.drawable.p6_3, R.drawable.p6_4,
                    R.drawable.p6_5, R.drawable.p6_6, R.drawable.p6_7, R.drawable.p6_8,
                    R.drawable.p6_9, R.drawable.p6_10, R.drawable.p6_11, R.drawable.p6_12},
            {R.drawable.p7_1, R.drawable.p7_2, R.drawable.p7_3, R.drawable.p7_4,
                    R.drawable.p7_5, R.drawable.p7_6, R.drawable.p7_7, R.drawable.p7_8,
                    R.drawable.p7_9, R.drawable.p7_10, R.drawable.p7_11, R.drawable.p7_12},
            {R.drawable.p8_1, R.drawable.p8_2, R.drawable.p8_3, R.drawable.p8_4,
                    R.drawable.p8_5, R.drawable.p8_6, R.drawable.p8_7, R.drawable.p8_8,
                    R.drawable.p8_9, R.drawable.p8_10, R.drawable.p8_11, R.drawable.p8_12},
            {R.drawable.p9_1, R.drawable.p9_2, R.drawable.p9_3, R.drawable.p9_4,
                    R.drawable.p9_5, R.drawable.p9_6, R.drawable.p9_7, R.drawable.p9_8,
                    R.drawable.p9_9, R.drawable.p9_10, R.drawable.p9_11, R.drawable.p9_12},
            {R.drawable.p10_1, R.drawable.p10_2, R.drawable.p10_3, R.drawable.p10_4,
                    R.drawable.p10_5, R.drawable.p10_6, R.drawable.p10_7, R.drawable.p10_8,
                    R.drawable.p10_9, R.drawable.p10_10, R.drawable.p10_11, R.drawable.p10_12},
            {R.drawable.p11_1, R.drawable.p11_2, R.drawable.p11_3, R.drawable.p11_4,
                    R.drawable.p11_5, R.drawable.p11_6, R.drawable.p11_7, R.drawable.p11_8,
                    R.drawable.p11_9, R.drawable.p11_10, R.drawable.p11_11, R.drawable.p11_12},
            {R.drawable.p12_1, R.drawable.p12_2, R.drawable.p12_3, R.drawable.p12_4,
                    R.drawable.p12_5, R.drawable.p12_6, R.drawable.p12_7, R.drawable.p12_8,
                    R.drawable.p12_9, R.drawable.p12_10, R.drawable.p12_11, R.drawable.p12_12},
            {R.drawable.p13_1, R.drawable.p13_2, R.drawable.p13_3, R.drawable.p13_4,
                    R.drawable.p13_5, R.drawable.p13_6, R.drawable.p13_7, R.drawable.p13_8,
                    R.drawable.p13_9, R.drawable.p13_10, R.drawable.p13_11, R.drawable.p13_12},
            {R.drawable.p14_1, R.drawable.p14_2, R.drawable.p14_3, R.drawable.p14_4,
                    R.drawable.p14_5, R.drawable.p14_6, R.drawable.p14_7, R.drawable.p14_8,
                    R.drawable.p14_9, R.drawable.p14_10, R.drawable.p14_11, R.drawable.p14_12},
            {R.drawable.p15_1, R.drawable.p15_2, R.drawable.p15_3, R.drawable.p15_4,
                    R.drawable.p15_5, R.drawable.p15_6, R.drawable.p15_7, R.drawable.p15_8,
                    R.drawable.p15_9, R.drawable.p15_10, R.drawable.p15_11, R.drawable.p15_12},
    };

    /**
     * Piece values 1 to 6 all map to pd_1 and 7 to 12 all map to pd_7, so the pieces within each
     * half look alike; e.g. piece 3 uses index 2 (pd_1) and piece 8 uses index 7 (pd_7).
     */
    private static int[] chessBlindResIds = {
            R.drawable.pd_1, R.drawable.pd_1, R.drawable.pd_1, R.drawable.pd_1,
            R.drawable.pd_1, R.drawable.pd_1, R.drawable.pd_7, R.drawable.pd_7,
            R.drawable.pd_7, R.drawable.pd_7, R.drawable.pd_7, R.drawable.pd_7
    };

    public static BoardStyle createDefault(Context context) {
        return create(context, 0, 0);
    }

    /**
     * chessId must be 0 to 15 and boardId 0 to 8, the row counts of the two tables; anything else
     * throws ArrayIndexOutOfBoundsException. Both chess-style setters receive the same cached
     * instance.
     */
    public static BoardStyle create(Context context, int chessId, int boardId) {
        BoardStyle style = new BoardStyle();
        style.setwChessStyle(getChessStyle(context, chessId));
        style.setbChessStyle(getChessStyle(context, chessId));
        // Columns 0 to 3 of the chosen row go to the four color setters in the order the table
        // comment lists.
        style.setwColor(boardResIds[boardId][0]);
        style.setbColor(boardResIds[boardId][1]);
        style.setwSelColor(boardResIds[boardId][2]);
        style.setbSelColor(boardResIds[boardId][3]);
        return style;
    }

    /**
     * Same board colors as create, but both setters get the shared blind piece style; boardId has
     * the same 0 to 8 range.
     */
    public static BoardStyle createBlind(Context context, int boardId) {
        BoardStyle style = new BoardStyle();
        style.setwChessStyle(getBlindChessStyle(context));
        style.setbChessStyle(getBlindChessStyle(context));
        style.setwColor(boardResIds[boardId][0]);
        style.setbColor(boardResIds[boardId][1]);
        style.setwSelColor(boardResIds[boardId][2]);
        style.setbSelColor(boardResIds[boardId][3]);
        return style;
    }

    /**
     * The first call for a chessId builds the ChessStyleVector with that call's context; later
     * calls ignore their context and return the cached object.
     */
    public static ChessStyle getChessStyle(Context context, int chessId) {
        if (chessStyles[chessId] == null) {
            chessStyles[chessId] = new ChessStyleVector(context, chessResIds[chessId]);
        }
        return chessStyles[chessId];
    }

    /**
     * Built once from chessBlindResIds; the context given on the first call is the one kept.
     */
    public static ChessStyle getBlindChessStyle(Context context) {
        if (blindChessStyles == null) {
            blindChessStyles = new ChessStyleVector(context, chessBlindResIds);
        }
        return blindChessStyles;
    }

}
