/*
 * Base class for refresh requests: it counts attempts, capped at three, while subclasses decide
 * through needReturn whether the manager retries them.
 */
package com.synodor.library.net.refresh;

public abstract class RefreshEntry {

    /**
     * 表示刷新次数
     */
    private int time;

    /**
     * 最大刷新次数3次
     */
    private static final int MAX_TIMES = 3;

    public void initTime() {
        this.time = 0;
    }

    public abstract boolean needReturn();

    public boolean isOverTimes() {
        return time >= MAX_TIMES;
    }

    public void refresh() {
        this.time++;
    }
}
