/*
 * Robolectric tests of auto-save, the makeup and share buttons, and the result codes of the screen
 * that follows beautify. open() marks storage as mounted, puts a 200 by 240 bitmap into
 * MyApplication's temp cache and sends every extra the screen reads, with need_auto_save chosen
 * per test. Each test then polls with TestPictures.idleUntil while background work finishes:
 * saving, face detection, binding and the GetMyPhoto check. Button clicks are checked through the
 * intents and result codes that Robolectric records.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.arcsoft.show.display.UploadActivity;
import com.arcsoft.show.sns.Share;
import com.tencent.mm.sdk.openapi.InstalledWXApp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen after beautify, started as FaceBeautifyActivity starts it, with the picture in the temp cache. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	/**
	 * 190 zero ints sent as the points extra; only their count is checked, once UploadActivity
	 * receives them.
	 */
	private final int[] mPoints = new int[190];

	private Activity open(boolean needAutoSave) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 200 by 240 pixels in one colour; the height of 240 is checked again after the upload
		// screen opens.
		Bitmap picture = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(230, 180, 160));
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setTempCache(picture);
		Intent intent = new Intent(app, ShareActivity.class);
		intent.putExtra("points", mPoints);
		intent.putExtra("show_actions", true);
		intent.putExtra("need_auto_save", needAutoSave);
		intent.putExtra("filename", "/sdcard/DCIM/face.jpg");
		intent.putExtra("is_from_selfshow", false);
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	@Test
	public void autoSaveWritesTheAlbumAndMakeupOpensWhenAFaceIsFound() throws Exception {
		Activity a = open(true);
		// The save starts 500 ms after the screen opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Once the delay has passed the save runs; the test waits until the auto-save mark shows.
		TestPictures.idleUntil(() -> a.findViewById(R.id.image_auto_save).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Common.getSaveDir(a)).listFiles();
		assertEquals(1, saved.length);
		// Exactly one file lands in the save directory, named SHOW_ followed by eight digits, an
		// underscore, six digits and _-1.jpg.
		assertTrue(saved[0].getName().matches("SHOW_\\d{8}_\\d{6}_-1\\.jpg"));
		assertTrue(saved[0].length() > 0);

		// The tips button goes away once the picture has been processed, after which makeup can
		// start DetectActivity.
		TestPictures.idleUntil(() -> a.findViewById(R.id.btn_tips).getVisibility() == View.GONE);
		a.findViewById(R.id.btn_makeup).performClick();
		IntentForResult makeup = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DetectActivity.class.getName(), makeup.intent.getComponent().getClassName());
		// DetectActivity must be started with request code 257, the same filename, source 4 and
		// is_from_gallery false.
		assertEquals(257, makeup.requestCode);
		assertEquals("/sdcard/DCIM/face.jpg", makeup.intent.getStringExtra("filename"));
		assertEquals(4, makeup.intent.getIntExtra("source", 0));
		assertFalse(makeup.intent.getBooleanExtra("is_from_gallery", true));

		a.findViewById(R.id.back_to_home).performClick();
		// Back to home finishes the screen with result code 513; take photo gives 514 in the next
		// test.
		assertEquals(513, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void socialButtonsBindThenOpenShareToAndWeChatGetsThePicture() throws Exception {
		Activity a = open(false);
		assertEquals(a.getString(R.string.saved_to_system_album),
				((android.widget.TextView) a.findViewById(R.id.msg_auto_save)).getText().toString());
		// qzone starts unbound, so the first click binds it and only then opens ShareTo.
		assertFalse(Share.getInstance(a.getApplicationContext()).isSnsBind("qzone"));
		a.findViewById(R.id.qzone).performClick();
		TestPictures.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent shareTo = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareTo.class.getName(), shareTo.getComponent().getClassName());
		assertEquals("qzone", shareTo.getStringExtra("tag"));
		assertEquals(Common.SRC_CACHE_SHARE_TEMP, shareTo.getStringExtra("coverpath"));
		// ShareTo receives the share temp path as its cover, and that file must already be
		// written.
		assertTrue(new File(Common.SRC_CACHE_SHARE_TEMP).length() > 0);
		// Bound now, the button opens ShareTo at once.
		a.findViewById(R.id.qzone).performClick();
		assertEquals("qzone", shadowOf(a).getNextStartedActivity().getStringExtra("tag"));

		a.findViewById(R.id.weixin).performClick();
		SendMessageToWX.Req chat = (SendMessageToWX.Req) InstalledWXApp.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		// The WeChat thumbnail must be at most 32768 bytes; weixin sends to a chat session and
		// friends to the timeline.
		assertTrue(chat.message.thumbData.length <= 32768);
		a.findViewById(R.id.friends).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) InstalledWXApp.getLastReq()).scene);

		a.findViewById(R.id.btn_take_photo).performClick();
		assertEquals(514, shadowOf(a).getResultCode());
	}

	@Test
	public void shareToShowSignsInFirstThenChecksTheListAndOpensUpload() throws Exception {
		Activity a = open(false);
		// When signed out, the button first starts SignInActivity for a share login.
		a.findViewById(R.id.shareto_show).performClick();
		IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertTrue(signIn.intent.getBooleanExtra("is_share_to_login", false));
		// Result -101 is answered with the black_list toast and a visible tips button.
		shadowOf(a).receiveResult(signIn.intent, -101, null);
		assertEquals(a.getString(R.string.black_list), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_shareto_tips).getVisibility());

		// A signed-in user must exist before the second screen opens.
		TestUser.signIn();
		Activity b = open(false);
		// The button works once GetMyPhoto has answered with uploads left.
		IntentForResult[] started = { null };
		// The click is repeated until a start is recorded and then stops, so exactly one
		// UploadActivity launch is captured.
		TestPictures.idleUntil(() -> {
			if (started[0] == null) {
				b.findViewById(R.id.shareto_show).performClick();
				started[0] = shadowOf(b).getNextStartedActivityForResult();
			}
			return started[0] != null;
		});
		Intent upload = started[0].intent;
		assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(mPoints.length, upload.getIntArrayExtra("points").length);
		// UploadActivity gets all 190 points, and the 240-pixel-high picture is still in the temp
		// cache.
		assertEquals(240, ((MyApplication) b.getApplication()).getTempCache().getHeight());
	}
}
