/*
 * Checks that calling active again after the fade-out has begun brings the view back at full
 * opacity. It also checks that the view hides again once a later delay has passed.
 */
package com.synodor.library.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoInvisibleViewTest {

	@Test
	public void activatingWhenTheFadeOutStartsKeepsTheViewShown() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		View view = new View(activity);
		activity.setContentView(view);
		view.setVisibility(View.INVISIBLE);
		AutoInvisibleView auto = new AutoInvisibleView(view);
		auto.active();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The fade-out starts; the user touches the view again before it has finished.
		auto.handler.handleMessage(null);
		auto.active();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// One second after the second activation, the view is still shown and fully opaque.
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(1f, view.getAlpha(), 0.01f);
		// Three more seconds, four after the second activation, are enough for the view to hide
		// again.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, view.getVisibility());
	}
}
