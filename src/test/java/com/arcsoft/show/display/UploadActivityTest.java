/*
 * Drives UploadActivity as the share screen opens it. The bitmap goes in through MyApplication's
 * temp cache, with a flag marking the call as from the share screen. The picture is sent with the
 * QQ, Weibo and mobile contacts typed in. A successful upload finishes with result 515, marks the
 * application as uploaded and keeps the contacts in Config for the next open. Refused fields,
 * cancellation, the quota and the black list each leave the screen open with a tip.
 */
package com.arcsoft.show.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.arcsoft.show.Config;
import com.arcsoft.show.MyApplication;
import com.arcsoft.show.R;
import com.arcsoft.show.TestBackend;
import com.arcsoft.show.TestPictures;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.AdminDeletePhotoParam;
import com.arcsoft.show.server.data.SinaLoginParam;
import com.arcsoft.show.server.data.SnsLoginRes;
import com.arcsoft.show.server.data.UploadInfo;
import com.arcsoft.show.server.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Entering my photo into the contest, as the share screen opens UploadActivity after the camera. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

	/**
	 * Runs before each test, so that every RPC call the activity makes reaches a started backend.
	 */
	@Before
	public void pointAtBackend() {
		TestBackend.start();
	}

	/** The share screen hands the picture over through MyApplication and opens the upload screen. */
	private static UploadActivity open(int size) {
		((MyApplication) RuntimeEnvironment.getApplication())
				.setTempCache(Bitmap.createBitmap(size, size * 3 / 4, Bitmap.Config.ARGB_8888));
		// The bitmap handed over is size wide and size*3/4 high, so open(200) gives 200x150 and
		// open(40) gives 40x30.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class)
				.putExtra("is_from_selfshow", true);
		return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
	}

	private static void fill(UploadActivity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/** Taps upload and waits for the reply: the activity finishes, or a tip is shown. */
	private static void upload(UploadActivity a) throws Exception {
		// Without the reset, a toast left by an earlier step would end the wait below at once.
		ShadowToast.reset();
		a.findViewById(R.id.upload_to_show_button).performClick();
		// Either outcome ends the wait, so callers check which one happened.
		TestPictures.idleUntil(() -> a.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void uploadEntersTheContestWithTheFaceFound() throws Exception {
		UserInfo me = ContestCalls.signIn();
		UploadActivity a = open(200);
		fill(a, R.id.upload_qq, "12345678");
		fill(a, R.id.upload_weibo, "my_weibo");
		fill(a, R.id.upload_mobile, "13912345678");
		upload(a);

		assertTrue(a.isFinishing());
		// 515 is also among the codes PhotoPickerActivity passes up to its own caller.
		assertEquals(515, shadowOf(a).getResultCode());
		assertTrue(((MyApplication) a.getApplication()).isUploaded());
		UploadInfo kept = Config.getInstance().getUploadInfo();
		assertEquals("12345678", kept.mUploadQQ);
		assertEquals("my_weibo", kept.mUploadWeibo);
		assertEquals("13912345678", kept.mUploadMobile);
		// The face detector found the face, so the photo scores in a PK.
		assertTrue(ContestCalls.pk(ContestCalls.myPhoto(me).getId(), "m").getPoint() > 0);

		// The next upload starts from the contacts kept.
		a = open(200);
		// Opened again, the form is pre-filled from the contacts kept in Config.
		assertEquals("12345678", ((EditText) a.findViewById(R.id.upload_qq)).getText().toString());
		// Removing the kept info clears every contact, so Weibo reads back null.
		Config.getInstance().removeUploadInfo();
		assertNull(Config.getInstance().getUploadInfo().mUploadWeibo);
	}

	@Test
	public void fieldChecksRefuseBadContactsBeforeSending() throws Exception {
		ContestCalls.signIn();
		// Cleared so the form opens empty and the first tap meets the empty-field tip.
		Config.getInstance().removeUploadInfo();
		UploadActivity a = open(200);
		a.findViewById(R.id.upload_to_show_button).performClick();
		assertEquals(a.getString(R.string.upload_error), ShadowToast.getTextOfLatestToast());

		// A QQ starting with 0 is refused, and the refused field is emptied, as asserted below.
		fill(a, R.id.upload_qq, "0123");
		fill(a, R.id.upload_mobile, "13912345678");
		a.findViewById(R.id.upload_to_show_button).performClick();
		assertEquals(a.getString(R.string.info_warn_qq), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) a.findViewById(R.id.upload_qq)).getText().toString());

		// Ten digits with a leading 2; after the refusal the field holds the last valid number,
		// not this one.
		fill(a, R.id.upload_mobile, "2391234567");
		a.findViewById(R.id.upload_to_show_button).performClick();
		assertEquals(a.getString(R.string.info_warn_mobile), ShadowToast.getTextOfLatestToast());
		assertEquals("13912345678", ((EditText) a.findViewById(R.id.upload_mobile)).getText().toString());

		// A 12th digit is cut off as it is typed.
		EditText mobile = (EditText) a.findViewById(R.id.upload_mobile);
		// Ten digits, then two more appended at the cursor: only one fits, leaving 11.
		mobile.setText("1391234567");
		mobile.setSelection(mobile.length());
		mobile.append("89");
		assertEquals("13912345678", mobile.getText().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void cancelledWhileThePictureIsPreparedNothingIsSent() throws Exception {
		ContestCalls.signIn();
		UploadActivity a = open(200);
		fill(a, R.id.upload_mobile, "13912345678");
		List<Runnable> preparing = new ArrayList<>();
		// The AsyncTask's background work is collected instead of run, so the progress dialog can
		// be cancelled while the picture is still being prepared.
		ShadowPausedAsyncTask.overrideExecutor(preparing::add);
		a.findViewById(R.id.upload_to_show_button).performClick();
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The held work runs only after the cancel, and the idle that follows delivers its result.
		preparing.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// An upload sent all the same would be answered before this call.
		ContestCalls.stream(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
	}

	@Test
	public void quotaAndBlackListAreRefusedWithTheirTips() throws Exception {
		UserInfo me = ContestCalls.signIn();
		// A picture too small to hold a face goes in without one: it scores nothing in a PK.
		UploadActivity a = open(40);
		fill(a, R.id.upload_mobile, "13912345678");
		upload(a);
		assertTrue(a.isFinishing());
		assertEquals(0, ContestCalls.pk(ContestCalls.myPhoto(me).getId(), "m").getPoint());

		// One entry went in through the screen and one by a direct call, so the next try through
		// the screen meets the quota tip.
		assertEquals(200, ContestCalls.upload(me));
		a = open(200);
		upload(a);
		assertEquals(a.getString(R.string.max_upload_num), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// An admin takes a photo of mine down: I am on the black list.
		SinaLoginParam p = new SinaLoginParam();
		// Signs in through Sina with this uid to get the user id and access token that
		// adminDeletePhoto needs.
		p.setUid("1000001");
		p.setSNSAccessToekn("sina-token");
		SnsLoginRes admin = (SnsLoginRes) ContestCalls.call(l -> RPCClient.getInstance().sinaLogin(p, l))[1];
		AdminDeletePhotoParam delete = new AdminDeletePhotoParam();
		delete.setId(ContestCalls.myPhoto(me).getId());
		delete.setUserid(Integer.parseInt(admin.getUserid()));
		delete.setAccess_token(admin.getAccess_token());
		assertEquals(200, ContestCalls.call(l -> RPCClient.getInstance().adminDeletePhoto(delete, l))[0]);
		// The same screen is tapped again; this time the refusal carries the black_list tip.
		upload(a);
		assertEquals(a.getString(R.string.black_list), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
