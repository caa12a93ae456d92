/*
 * Keeps both clocks as a base time per side plus the milliseconds elapsed for the side to move,
 * timed with System.currentTimeMillis while the timer runs. makeMove folds the elapsed time and
 * the increment into the mover's base and passes the turn. reset and setBaseTime restore fixed
 * values and stop the timer.
 */
package com.synodor.chess.logic;

/**
 * Time control is a simple class for keeping and updating clock for both players.
 * It's not thread safe, should be used by a single thread.
 */
public class TimeControl {
    private boolean whiteMove;
    private long whiteBaseTime;
    private long blackBaseTime;

    private boolean startColor;
    private long time;
    private long add;

    private long elapsed;
    private long timerT0; // 0 if timer isn't running.

    public TimeControl(boolean startColor, long time, long add) {
        this.startColor = startColor;
        this.time = time;
        this.add = add;
        reset();
    }

    public void makeMove() {
        long remaining = getRemainingTime(whiteMove);
        // Example: base 60000, 5000 elapsed and add 2000 give a new base of 57000. The timer is
        // left stopped, so startTimer must be called again for the next side.
        remaining += add;
        if (whiteMove) {
            whiteBaseTime = remaining;
        } else {
            blackBaseTime = remaining;
        }
        whiteMove = !whiteMove;
        elapsed = timerT0 = 0;
    }

    private void calTime() {
        if (clockRunning()) {
            long timerT1 = System.currentTimeMillis();
            long currElapsed = timerT1 - timerT0;
            // Elapsed time is added and the mark moved forward, so repeated reads never count the
            // same interval twice; a clock going backwards adds nothing.
            if (currElapsed > 0) {
                elapsed += currElapsed;
            }
            timerT0 = timerT1;
        }
    }

    public int getRemainingTime(boolean whiteMove) {
        calTime();
        long baseTime = whiteMove ? whiteBaseTime : blackBaseTime;
        // Only the side to move has running time subtracted, and the result is truncated to int.
        return (int) (whiteMove == this.whiteMove ? baseTime - elapsed : baseTime);
    }

    public void setBaseTime(boolean whiteMove, long whiteBaseTime, long blackBaseTime) {
        this.whiteMove = whiteMove;
        this.whiteBaseTime = whiteBaseTime;
        this.blackBaseTime = blackBaseTime;
        this.timerT0 = 0;
        this.elapsed = 0;
    }

    public void startTimer() {
        if (!clockRunning()) {
            timerT0 = System.currentTimeMillis();
        }
    }

    public void stopTimer() {
        calTime();
        timerT0 = 0;
    }

    public boolean clockRunning() {
        return timerT0 != 0;
    }

    public void reset() {
        whiteMove = startColor;
        whiteBaseTime = time;
        blackBaseTime = time;
        elapsed = timerT0 = 0;
    }

    public boolean isWhiteMove() {
        return whiteMove;
    }

    public long getTimeBase(boolean isWhite) {
        return isWhite ? whiteBaseTime : blackBaseTime;
    }

    public void setTimeBase(boolean isWhite, long time) {
        if (isWhite) {
            whiteBaseTime = time;
        } else {
            blackBaseTime = time;
        }
    }

    public int getTime() {
        return (int) time;
    }

    public int getAdd() {
        return (int) add;
    }
}
