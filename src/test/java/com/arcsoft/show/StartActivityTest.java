/*
 * Checks that StartActivity's intro cover hides once the window is shown, leaving the four main
 * home buttons visible and clickable. The controller is advanced in two steps so that the cover
 * can be seen before resume.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void introEndsOnTheHomeButtons() {
		// Only create and start have run, so the cover must still show.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).create().start();
		StartActivity a = controller.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.vCover).getVisibility());
		// Showing the window runs the intro's animation frames on the main looper.
		controller.resume().visible();
		assertEquals(View.GONE, a.findViewById(R.id.vCover).getVisibility());
		int[] buttons = { R.id.ibtnSelfsnap, R.id.ibtnPhotoMakeup, R.id.ibtnMyShow, R.id.ibtnGotoAiGou };
		for (int id : buttons) {
			View b = a.findViewById(id);
			// isShown needs the view and every parent to be visible, so this also checks the rows
			// that hold the buttons.
			assertTrue(b.isShown());
			assertTrue(b.hasOnClickListeners());
		}
	}
}
