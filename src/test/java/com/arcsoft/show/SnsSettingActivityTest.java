/*
 * Checks the Tencent row of the SNS settings screen through one bind and unbind cycle. Each step
 * builds a new SnsSettingActivity, so what a screen shows must come from the Share state read
 * through the application context and not from an earlier screen. The bind click finishes later,
 * so the test idles until the button label changes. The unbind click is checked at once.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.show.sns.Share;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnsSettingActivityTest {

	/**
	 * The cast is unchecked, so every id passed in must name a TextView in the layout, or it
	 * throws ClassCastException.
	 */
	private static TextView view(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	@Test
	public void bindShowsTheUserAndUnbindClearsIt() throws Exception {
		Activity a = Robolectric.buildActivity(SnsSettingActivity.class).setup().get();
		// Share is taken from the application context so that the later screens and the final
		// isSnsBind check see the same binding.
		Share share = Share.getInstance(a.getApplicationContext());
		assertEquals(a.getString(R.string.sns_bind), view(a, R.id.sns_tencent_bind).getText().toString());
		view(a, R.id.sns_tencent_bind).performClick();
		// Binding completes after the click returns, so this waits up to 30 seconds for the label
		// to read unbind before the name row is checked.
		TestPictures.idleUntil(() -> view(a, R.id.sns_tencent_bind).getText().toString().equals(a.getString(R.string.sns_unbind)));
		assertEquals(View.VISIBLE, view(a, R.id.sns_tencent_name).getVisibility());
		assertTrue(view(a, R.id.sns_tencent_name).getText().toString().startsWith("tencent_user_"));

		// The binding outlives the screen.
		Activity again = Robolectric.buildActivity(SnsSettingActivity.class).setup().get();
		// The new screen's name row must equal the user name stored in Share.
		assertEquals(share.getSnsUser("tencent"), view(again, R.id.sns_tencent_name).getText().toString());
		// Only Tencent was bound, so the Sina name row stays hidden.
		assertEquals(View.GONE, view(again, R.id.sns_sina_name).getVisibility());
		view(again, R.id.sns_tencent_bind).performClick();
		// Unbinding updates the label with no looper idle in between.
		assertEquals(again.getString(R.string.sns_bind), view(again, R.id.sns_tencent_bind).getText().toString());
		assertEquals(View.GONE, view(again, R.id.sns_tencent_name).getVisibility());
		assertFalse(share.isSnsBind("tencent"));
		// A third screen confirms that the cleared binding also lasts.
		Activity third = Robolectric.buildActivity(SnsSettingActivity.class).setup().get();
		assertEquals(View.GONE, view(third, R.id.sns_tencent_name).getVisibility());
	}
}
