/*
 * Stand-in for the pull-to-refresh library, which no registry serves: a pull down on the list,
 * when it is at its top, shows the header (the child that is a SwipeTrigger) and, once pulled past
 * the header's height, calls onRefresh until setRefreshing(false); a pull up at the end of the
 * list calls onLoadMore, while load-more is enabled, until setLoadingMore(false).
 */
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeToLoadLayout extends ViewGroup {
    private View header;
    private View target;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private boolean loadingMore;
    private final int touchSlop;
    private float downY;
    private int offset;
    private int dragging;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // This stub picks the header by type and the target by child order; the library finds
            // them by the ids swipe_refresh_header and swipe_target and also takes a load-more
            // footer, which this stub never lays out.
            if (child instanceof SwipeTrigger) {
                header = child;
            } else if (target == null) {
                target = child;
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * true shows the header and refreshes; false ends a refresh and hides the header.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing == this.refreshing) {
            return;
        }
        if (refreshing) {
            startRefresh();
        } else {
            this.refreshing = false;
            if (header instanceof SwipeTrigger) {
                ((SwipeTrigger) header).onComplete();
                ((SwipeTrigger) header).onReset();
            }
            setOffset(0);
        }
    }

    /**
     * true loads more; false ends loading more, after which a pull up loads more again.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore && !this.loadingMore && loadMoreListener != null) {
            this.loadingMore = true;
            loadMoreListener.onLoadMore();
        } else if (!loadingMore) {
            this.loadingMore = false;
        }
    }

    private void startRefresh() {
        refreshing = true;
        setOffset(headerHeight());
        if (header instanceof SwipeRefreshTrigger) {
            ((SwipeRefreshTrigger) header).onRefresh();
        }
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private int headerHeight() {
        int height = header == null ? 0 : header.getMeasuredHeight();
        return height > 0 ? height : (int) (64 * getResources().getDisplayMetrics().density);
    }

    /**
     * The offset changes at once with a relayout, whereas the library scrolls the header in and
     * out with an animation.
     */
    private void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (header != null) {
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (header != null) {
            header.layout(left, top + offset - header.getMeasuredHeight(), left + header.getMeasuredWidth(), top + offset);
        }
        if (target != null) {
            target.layout(left, top + offset, left + target.getMeasuredWidth(), top + offset + target.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkDrag(event);
        }
        return dragging != 0;
    }

    /**
     * Starts a pull down when the list is at its top, or a pull up at its end with load-more on.
     */
    private void checkDrag(MotionEvent event) {
        float dy = event.getY() - downY;
        if (dragging != 0 || refreshing || loadingMore || target == null) {
            return;
        }
        if (dy > touchSlop && !target.canScrollVertically(-1) && refreshListener != null) {
            dragging = 1;
            if (header instanceof SwipeTrigger) {
                ((SwipeTrigger) header).onPrepare();
            }
        } else if (dy < -touchSlop && !target.canScrollVertically(1) && loadMoreEnabled && loadMoreListener != null) {
            dragging = -1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDrag(event);
                if (dragging == 1) {
                    int y = (int) Math.max(0, (event.getY() - downY) / 2);
                    setOffset(y);
                    if (header instanceof SwipeTrigger) {
                        ((SwipeTrigger) header).onMove(y, false, false);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == 1) {
                    if (header instanceof SwipeTrigger) {
                        ((SwipeTrigger) header).onRelease();
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && offset >= headerHeight()) {
                        startRefresh();
                    } else {
                        if (header instanceof SwipeTrigger) {
                            ((SwipeTrigger) header).onReset();
                        }
                        setOffset(0);
                    }
                } else if (dragging == -1 && event.getActionMasked() == MotionEvent.ACTION_UP
                        && downY - event.getY() > touchSlop) {
                    // A pull up only calls onLoadMore here, and no footer is dragged or shown as
                    // it is in the library.
                    setLoadingMore(true);
                }
                dragging = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
