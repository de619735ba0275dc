/*
 * Exercises ChangeTextInfoActivity, one screen that edits a nickname, a mobile number or a QQ
 * number according to the REQUEST_TYPE_KEY extra. typeAndOk empties the field, appends text
 * through its Editable and presses OK. The tests then read the character count hint and the latest
 * toast to see what was kept or refused. The first test goes through PersonalInfoActivity, so that
 * the saved nickname is checked back in the profile.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeTextInfoActivityTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the screen straight from an intent with the given kind, skipping the profile screen.
	 */
	private static Activity open(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeTextInfoActivity.class);
		intent.putExtra("REQUEST_TYPE_KEY", type);
		return Robolectric.buildActivity(ChangeTextInfoActivity.class, intent).setup().get();
	}

	/** Types text at the end of the field, as the keyboard does, and presses OK. */
	private static void typeAndOk(Activity a, String typed) {
		// Each call starts from an empty field; without this, text from earlier calls on the same
		// activity would pile up in front of the new text.
		a.findViewById(R.id.btn_clear_text).performClick();
		((EditText) a.findViewById(R.id.txt_text)).getText().append(typed);
		a.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void newNicknameIsSavedAndShownInTheProfile() throws Exception {
		TestUser.signIn();
		Activity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		info.findViewById(R.id.change_nickname).performClick();
		Intent intent = shadowOf(info).getNextStartedActivityForResult().intent;
		Activity a = Robolectric.buildActivity(ChangeTextInfoActivity.class, intent).setup().get();
		assertEquals(a.getString(R.string.change_nick_name), text(a, R.id.title));
		typeAndOk(a, "Lily Chen");
		// "Lily Chen" is 9 characters of the 18 allowed.
		assertEquals("9/18", text(a, R.id.char_count_hint));
		TestPictures.idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(info).receiveResult(intent, Activity.RESULT_OK, null);
		TestPictures.idleUntil(() -> text(info, R.id.info_nickname).equals("Lily Chen"));
	}

	@Test
	public void textIsCheckedAndFilteredByKind() {
		Activity nick = open(ChangeTextInfoActivity.REQ_CHANGE_NICK_NAME);
		// One character is too short for a nickname: OK refuses it with the error toast and the
		// screen stays open.
		typeAndOk(nick, "A");
		assertEquals(nick.getString(R.string.input_nick_name_err), ShadowToast.getTextOfLatestToast());
		// Past 18 characters a typed piece is dropped whole.
		typeAndOk(nick, "abcdefghijklmnopqr");
		((EditText) nick.findViewById(R.id.txt_text)).getText().append("s");
		// The 18 letters fill the field; the extra "s" is dropped, so the count stays at 18/18.
		assertEquals("18/18", text(nick, R.id.char_count_hint));

		Activity mobile = open(ChangeTextInfoActivity.REQ_CHANGE_MOBILE_NUM);
		typeAndOk(mobile, "12a");
		// Typed as one piece, "12a" is refused whole, not cut down to "12", so the count stays at
		// 0/11.
		assertEquals("0/11", text(mobile, R.id.char_count_hint));
		typeAndOk(mobile, "23800000000");
		// Eleven digits pass the filter and fill the field, but OK still refuses this number with
		// the phone error.
		assertEquals(mobile.getString(R.string.input_phone_number_err), ShadowToast.getTextOfLatestToast());

		Activity qq = open(ChangeTextInfoActivity.REQ_CHANGE_QQ_NUM);
		// "01234" gets through the filter but is refused on OK; the next check shows that "1234"
		// is refused too.
		typeAndOk(qq, "01234");
		assertEquals(qq.getString(R.string.input_qq_number_err), ShadowToast.getTextOfLatestToast());
		typeAndOk(qq, "1234");
		assertEquals(qq.getString(R.string.input_qq_number_err), ShadowToast.getTextOfLatestToast());
		// No refused input closes its screen.
		assertFalse(nick.isFinishing() || mobile.isFinishing() || qq.isFinishing());
	}
}
