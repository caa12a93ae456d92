/*
 * Holds the mutable settings that BoardDrawUtil reads when drawing: which side is at the bottom,
 * piece rotation, labels, frame, hints, square and selection colors, and the piece styles. host,
 * hasNum, hasFrame and hasHint start on and rotate off. The colors start at 0, fully transparent
 * in ARGB, and both ChessStyle fields start null, so a piece style must be set before a piece of
 * that color is drawn.
 */
package com.synodor.chess.board;

/**
 * 棋盘样式信息类
 * settings info of the board style
 */
public class BoardStyle {

    // 此方向是否在底部
    private boolean host = true;

    // 对方方向是否旋转
    private boolean rotate = false;

    //是否显示坐标
    private boolean hasNum = true;

    //是否显示边框
    private boolean hasFrame = true;

    //是否提示可走格子
    private boolean hasHint = true;

    // 白格颜色
    private int wColor;

    // 黑格颜色
    private int bColor;

    // 白格选中颜色
    private int wSelColor;

    // 黑格选中颜色
    private int bSelColor;

    //白子样式
    private ChessStyle wChessStyle;

    //黑子样式
    private ChessStyle bChessStyle;

    public ChessStyle getwChessStyle() {
        return wChessStyle;
    }

    public void setwChessStyle(ChessStyle wChessStyle) {
        this.wChessStyle = wChessStyle;
    }

    public ChessStyle getbChessStyle() {
        return bChessStyle;
    }

    public void setbChessStyle(ChessStyle bChessStyle) {
        this.bChessStyle = bChessStyle;
    }

    public boolean isHasHint() {
        return hasHint;
    }

    public void setHasHint(boolean hasHint) {
        this.hasHint = hasHint;
    }

    /**
     * When false, drawing maps square i to screen cell 63-i and reverses the file and rank labels,
     * putting black at the bottom.
     */
    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    /**
     * Acts together with host: the pieces of whichever side is drawn at the top are turned 180
     * degrees.
     */
    public boolean isRotate() {
        return rotate;
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public boolean isHasNum() {
        return hasNum;
    }

    public void setHasNum(boolean hasNum) {
        this.hasNum = hasNum;
    }

    public boolean isHasFrame() {
        return hasFrame;
    }

    public void setHasFrame(boolean hasFrame) {
        this.hasFrame = hasFrame;
    }

    public int getwColor() {
        return wColor;
    }

    public void setwColor(int wColor) {
        this.wColor = wColor;
    }

    /**
     * Besides the dark squares, this color draws the frame outline and the labels inside the
     * frame.
     */
    public int getbColor() {
        return bColor;
    }

    public void setbColor(int bColor) {
        this.bColor = bColor;
    }

    public int getwSelColor() {
        return wSelColor;
    }

    public void setwSelColor(int wSelColor) {
        this.wSelColor = wSelColor;
    }

    public int getbSelColor() {
        return bSelColor;
    }

    public void setbSelColor(int bSelColor) {
        this.bSelColor = bSelColor;
    }

}
