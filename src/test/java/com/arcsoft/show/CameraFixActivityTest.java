/*
 * Walks the camera orientation fix under Robolectric, with the DeviceCamera shadow standing in for
 * the camera driver. The first test goes from the home screen's selfie button into
 * CameraFixActivity and answers the preview and capture questions with the wrong and right
 * buttons. It then checks that the chosen turns are stored in Config and passed to ArcCamera once
 * the home screen gets the fix screen's result back. The second test checks that the preview size
 * picked for a small screen survives a pause and resume.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.camera365.ArcCamera;
import com.arcsoft.camera365.DeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceCamera.class)
public class CameraFixActivityTest {

	@Test
	public void bothAnswersAreStoredAndTheCameraOpensWithThem() {
		// The shadowed camera is set up before any activity is built, so every camera the
		// activities open is the test's DeviceCamera.
		DeviceCamera.install();
		TestBackend.start();
		StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
		home.findViewById(R.id.ibtnSelfsnap).performClick();
		// On this run the selfie button starts the fix screen for a result, not the camera; the
		// first-camera flag checked at the end is cleared once both answers are stored.
		ShadowActivity.IntentForResult fix = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CameraFixActivity.class.getName(), fix.intent.getComponent().getClassName());

		CameraFixActivity a = Robolectric.buildActivity(CameraFixActivity.class, fix.intent).setup().get();
		// The start button sits on the opening dialog, not on the activity; pressing it begins the
		// preview step, which shows the confirm panel.
		ShadowDialog.getLatestDialog().findViewById(R.id.camera_fix_start).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.camera_fix_confirm).getVisibility());
		// Preview step: one quarter turn on top of the front sensor's 90, then "upright".
		a.findViewById(R.id.camera_fix_wrong).performClick();
		// The display shows 90 + 90 = 180, but the stored preview fix is only the 90 that was
		// added, as the next assertion checks.
		assertEquals(180, DeviceCamera.displayOrientation);
		a.findViewById(R.id.camera_fix_right).performClick();
		assertEquals(90, Config.getInstance().getPreviewFix());

		// Capture step: the photo is shown, turned twice, then "upright".
		DeviceCamera.shoot(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		assertEquals(View.VISIBLE, a.findViewById(R.id.camera_fix_review).getVisibility());
		assertEquals(a.getString(R.string.capture_fix_question), ((TextView) a.findViewById(R.id.camera_fix_question)).getText().toString());
		a.findViewById(R.id.camera_fix_wrong).performClick();
		a.findViewById(R.id.camera_fix_wrong).performClick();
		a.findViewById(R.id.camera_fix_right).performClick();
		// Two quarter turns give 2 × 90 = 180 for the capture fix.
		assertEquals(180, Config.getInstance().getCaptureFix());
		// The screen closes only after the main looper has run on; 1.5 s of looper time is enough
		// for it to be finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(a.isFinishing());

		// The home screen still opens the camera on RESULT_CANCELED; the -1 defaults make a
		// missing extra fail the test.
		shadowOf(home).receiveResult(fix.intent, Activity.RESULT_CANCELED, null);
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(ArcCamera.class.getName(), camera.getComponent().getClassName());
		assertEquals(90, camera.getIntExtra("preview_fix", -1));
		assertEquals(180, camera.getIntExtra("capture_fix", -1));
		assertFalse(Config.getInstance().isFirstCamera());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w240dp-h320dp")
	public void theCameraReopenedAfterAPauseKeepsThePreviewSize() {
		DeviceCamera.install();
		// The driver's default is 640x480; a 240x320 screen takes the 320x240 preview.
		ActivityController<CameraFixActivity> c = Robolectric.buildActivity(CameraFixActivity.class).setup();
		c.pause().resume();
		// After the resume the preview is 320x240 again, not the driver's 640x480 default.
		assertEquals("320x240", DeviceCamera.previewSize);
	}
}
