/*
 * Runs as a JUnit test only to drive the app end to end and report on it. start() launches the
 * launcher activity, taps through the welcome pager when a LaunchActivity is still open, and
 * builds the home activity from the intent it started. It then idles the main looper for about
 * five seconds, prints the visible views that are named or tappable, and saves a picture of the
 * screen. launch() finds the launcher activity through the package manager instead of naming a
 * class, and print walks the view tree depth first.
 */
package com.arcsoft.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stub.backend.BackendServer;


/**
 * The app's host for the start command (see README): starts the backend stand-in, points the app at
 * it, launches the app as the launcher would (on a first launch: through the welcome guide and its
 * enter button), lets the home screen's start-up run, then prints what it shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		TestBackend.start();
		Activity launched = launch();
		// Only a LaunchActivity that has not finished is treated as showing the guide.
		if (launched instanceof LaunchActivity && !launched.isFinishing()) {
			ViewPager guide = (ViewPager) launched.findViewById(R.id.welcome_viewpage);
			System.out.println("Welcome guide: " + guide.getAdapter().getCount() + " pages; its last page's enter button is tapped.");
			guide.setCurrentItem(guide.getAdapter().getCount() - 1);
			ShadowLooper.idleMainLooper();
			launched.findViewById(R.id.welcom_btn2).performClick();
		}
		// Either path leaves the home intent as the next activity the launched screen started.
		Intent home = Shadows.shadowOf(launched).getNextStartedActivity();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, home).setup().get();
		// 25 rounds of 200 ms, about five seconds, give background work time to post its results,
		// and each idle runs what was posted.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Home screen (" + activity.getString(R.string.app_name) + "):");
		print(root, activity.getResources());
		// Native graphics mode makes draw produce real pixels; the bitmap takes the decor view's
		// laid-out size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
		System.out.println("Backend calls answered (api code): " + BackendServer.CALLS);
	}

	/** Opens what the launcher opens: the activity that the app's MAIN/LAUNCHER intent resolves to. */
	static Activity launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
	}

	private static void print(View v, Resources res) {
		// Views that are hidden or wholly off screen are skipped along with their children.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		CharSequence words = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		// Ids with package byte 0x7f belong to the app's own resources, so they have an entry name
		// to print.
		boolean named = v.getId() > 0 && (v.getId() >>> 24) == 0x7f;
		// Unnamed views are printed only when they are tappable, shown as (tile).
		if (named || v.hasOnClickListeners()) {
			System.out.println("  " + (named ? res.getResourceEntryName(v.getId()) : "(tile)") + " (" + v.getClass().getSimpleName() + ")"
					+ (words != null && words.length() > 0 ? ": " + words : "") + (v.hasOnClickListeners() ? " [tap]" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), res);
			}
		}
	}
}
