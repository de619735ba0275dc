/*
 * Checks the sex picker. Pressing OK without a change leaves the result cancelled. Picking the
 * other sex leaves only its box checked, finishes with RESULT_OK and shows up in
 * PersonalInfoActivity; the starting sex comes from the user that TestUser signs in.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeSexActivityTest {

	@Test
	public void theOtherSexIsSavedAndShownInTheProfile() throws Exception {
		// "1" is read as male, and every expectation below is flipped from this one flag.
		boolean male = "1".equals(TestUser.signIn().mSex);
		Activity unchanged = Robolectric.buildActivity(ChangeSexActivity.class).setup().get();
		unchanged.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

		Activity a = Robolectric.buildActivity(ChangeSexActivity.class).setup().get();
		CheckBox maleBox = (CheckBox) a.findViewById(R.id.cbx_check_male);
		CheckBox femaleBox = (CheckBox) a.findViewById(R.id.cbx_check_female);
		assertEquals(male, maleBox.isChecked());
		// The click goes to the row layout, not the check box, and it moves the check from one box
		// to the other.
		a.findViewById(male ? R.id.layout_check_female : R.id.layout_check_male).performClick();
		assertEquals(!male, maleBox.isChecked());
		assertEquals(male, femaleBox.isChecked());
		a.findViewById(R.id.btn_ok).performClick();
		// Saving does not finish the screen at once, so the main looper is idled until it does.
		TestPictures.idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		Activity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		String shown = info.getString(male ? R.string.info_female : R.string.info_male);
		// The profile fills in its fields later, so the test waits for the label rather than
		// asserting right away.
		TestPictures.idleUntil(() -> ((TextView) info.findViewById(R.id.info_sex)).getText().toString().equals(shown));
	}
}
