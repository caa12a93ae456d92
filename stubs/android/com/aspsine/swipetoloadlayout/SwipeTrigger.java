/*
 * Stand-in for the pull-to-refresh library, which no registry serves. See SwipeToLoadLayout.
 */
package com.aspsine.swipetoloadlayout;

/**
 * A header that follows the pull.
 */
public interface SwipeTrigger {
    void onPrepare();

    void onMove(int y, boolean isComplete, boolean automatic);

    void onRelease();

    void onComplete();

    void onReset();
}
