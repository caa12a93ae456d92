/*
 * Pull-to-refresh header for the swipe-to-load layout. The pull distance drives the spinner's
 * alpha and rotation, onRefresh spins it, and onComplete shrinks it to nothing. onReset stops it
 * and restores full alpha and scale for the next pull.
 */
package com.synodor.library.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.aspsine.swipetoloadlayout.SwipeRefreshTrigger;
import com.aspsine.swipetoloadlayout.SwipeTrigger;
import com.synodor.library.R;
import com.synodor.library.util.ContextUtil;

/**
 *  下拉刷新头部视图
 */

public class RefreshHeaderView extends FrameLayout implements SwipeTrigger, SwipeRefreshTrigger {

	private CircleProgressView progressView;
	private float high;

	public RefreshHeaderView(Context context) {
		this(context, null);
	}

	public RefreshHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_refresh_header, this);
		progressView = (CircleProgressView) findViewById(R.id.googleProgress);
		progressView.setColorSchemeColors(ContextUtil.getColor(getContext(), R.attr.colorPrimary));
		// 72 dp in pixels, the pull distance at which alpha reaches 1; at density 2 this is 144.
		high = getResources().getDisplayMetrics().density * 72;
		progressView.setStartEndTrim(0f, 0.75f);
	}

	@Override
	public void onRefresh() {
		progressView.start();
	}

	@Override
	public void onPrepare() {
		progressView.setStartEndTrim(0f, 0.75f);
	}

	@Override
	public void onMove(int y, boolean isComplete, boolean automatic) {
		// E.g. with high 144, y = 72 gives alpha 0.5 and rotation 0.375; the rotation stops
		// updating once the move is complete.
		float alpha = y / high;
		progressView.setAlpha(alpha);							// 从不可见到可见
		if(!isComplete) progressView.setProgressRotation(y / high * 0.75f);		// 以一样的方向变换
	}

	@Override
	public void onRelease() {

	}

	@Override
	public void onComplete() {
		progressView.animate().scaleX(0).scaleY(0).setDuration(300);
	}

	@Override
	public void onReset() {
		progressView.stop();
		progressView.setAlpha(1.0f);
		progressView.setScaleX(1.0f);
		progressView.setScaleY(1.0f);
	}
}
