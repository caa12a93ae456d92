/*
 * Stand-in for the pull-to-refresh library, which no registry serves. See SwipeToLoadLayout.
 */
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
