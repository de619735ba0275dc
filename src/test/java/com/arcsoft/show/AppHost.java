package com.arcsoft.show;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stub.backend.BackendServer;


/**
 * The app's host for the start command (see README): starts the backend stand-in, points the app at
 * it, launches StartActivity as the launcher would, lets its start-up run, then prints what the home
 * screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		TestBackend.start();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		for (int i = 0; i < 25; i++) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Home screen (" + activity.getString(R.string.app_name) + "):");
		print(root, activity.getResources());
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
		System.out.println("Backend calls answered (api code): " + BackendServer.CALLS);
	}

	private static void print(View v, Resources res) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		CharSequence words = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		boolean named = v.getId() > 0 && (v.getId() >>> 24) == 0x7f;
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
