package com.arcsoft.show;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.arcsoft.show.server.data.UserInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Signs a user in as the sign-in screen does, and waits for replies from the backend stand-in. */
public class TestUser {

	/** Runs the main looper until done holds; the backend's replies arrive on RPCClient's thread. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The clock moves on with the waiting, so delayed messages come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Signs in with the device's Sina account through SignInActivity and returns the stored user. */
	public static UserInfo signIn() {
		TestBackend.start();
		Activity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		a.findViewById(R.id.signin_with_sina).performClick();
		await(a::isFinishing);
		assertTrue(Config.getInstance().isLogin());
		return Config.getInstance().getUserInfo();
	}
}
