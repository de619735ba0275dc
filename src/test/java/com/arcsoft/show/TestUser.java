package com.arcsoft.show;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.arcsoft.show.server.data.UserInfo;

import org.robolectric.Robolectric;

/** Signs a user in as the sign-in screen does, against the backend stand-in. */
public class TestUser {

	/** Signs in with the device's Sina account through SignInActivity and returns the stored user. */
	public static UserInfo signIn() throws Exception {
		TestBackend.start();
		Activity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		a.findViewById(R.id.signin_with_sina).performClick();
		TestPictures.idleUntil(a::isFinishing);
		assertTrue(Config.getInstance().isLogin());
		return Config.getInstance().getUserInfo();
	}
}
