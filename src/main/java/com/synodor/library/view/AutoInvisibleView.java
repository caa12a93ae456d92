package com.synodor.library.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;

/**
 *  激活后显示 一段时间后自动隐藏的视图
 */

public class AutoInvisibleView {

	private View view;
	private float alpha = 1.0f;
	private int visibleTime = 2*1000;    // 可见持续时间/毫秒

	public AutoInvisibleView(View view) {
		this.view = view;
	}

	public void active() {
		// Drop any pending hide so each call restarts the full visibleTime countdown instead of
		// hiding early.
		handler.removeCallbacksAndMessages(null);
		view.clearAnimation();
		// Cancelling a running fade-out still ends it, and its listener hides the view.
		view.animate().cancel();
		// Fade in only from hidden; an already visible view is set back to full alpha and just
		// gets a new timer.
		if (view.getVisibility() != View.VISIBLE) animateIn(); else view.setAlpha(alpha);
		handler.sendEmptyMessageDelayed(0, visibleTime);	// 可见持续时间后不见
	}

	public void inactive() {
		handler.removeCallbacksAndMessages(null);
		view.clearAnimation();
		view.setVisibility(View.INVISIBLE);
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setVisibleTime(int visibleTime) {
		this.visibleTime = visibleTime;
	}

	/**
	 * Every message, whatever its what value, starts the fade-out.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			animateOut();
		}
	};

	private void animateIn() {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0);
		view.animate().alpha(alpha).setDuration(100)
				.setInterpolator(new FastOutLinearInInterpolator())
				.setListener(null);
	}

	private void animateOut() {
		view.setAlpha(alpha);
		view.animate().alpha(0).setDuration(500)
				.setInterpolator(new LinearOutSlowInInterpolator())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Set invisible only after the 500 ms fade finishes.
						view.setVisibility(View.INVISIBLE);
					}
				});
	}
}
