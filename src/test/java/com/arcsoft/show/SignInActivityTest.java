/*
 * Robolectric tests of signing in through QQ or Sina against the test backend, which setUp starts.
 * signIn() opens the screen with the is_share_to_login extra, clicks one login button and idles
 * until the screen finishes, leaving the result code for the test to check. One test runs two
 * backends and changes the show.server system property between the login and the profile request;
 * another takes the network away first.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.UploadMZLadyInfoParam;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.sns.Share;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

	/**
	 * The button decides the network, and shareToLogin decides whether the upload allowance is
	 * checked after login.
	 */
	private Activity signIn(int button, boolean shareToLogin) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class);
		intent.putExtra("is_share_to_login", shareToLogin);
		Activity a = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		a.findViewById(button).performClick();
		TestPictures.idleUntil(a::isFinishing);
		return a;
	}

	@Test
	public void qqSignInStoresTheServersUser() throws Exception {
		Activity a = signIn(R.id.signin_with_qq, false);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		UserInfo user = Config.getInstance().getUserInfo();
		// The QQ stub reports account 1.
		assertEquals("1", user.mSnsAccount);
		// GetUserInfoByID filled the profile after QQLogin.
		assertEquals("用户" + user.mUserID, user.mUserName);
		// The server profile gives an empty mobile number.
		assertEquals("", user.mMoblie);
		// The QQ openid is kept under the qzone tag.
		assertNotNull(Share.getInstance(a.getApplicationContext()).getOpenid("qzone"));
	}

	@Test
	public void shareToSignInWithoutUploadsLeftGivesMinus100() throws Exception {
		// QQ's account: the other tests sign in with Sina and need its uploads.
		assertEquals(Activity.RESULT_OK, shadowOf(signIn(R.id.signin_with_qq, true)).getResultCode());
		UserInfo user = Config.getInstance().getUserInfo();
		// Two uploads are made with the signed-in token, each awaited until its callback sets a
		// non-zero code and checked for 200; the share login that follows must then return -100.
		for (int i = 0; i < 2; i++) {
			UploadMZLadyInfoParam p = new UploadMZLadyInfoParam();
			p.setUserid(user.mUserID);
			p.setAccess_token(user.mAccessToken);
			int[] code = { 0 };
			RPCClient.getInstance().uploadMZLadyInfo(p, (result, requestCode, id, res) -> code[0] = result,
					new byte[] { 1, 2, 3 });
			TestPictures.idleUntil(() -> code[0] != 0);
			assertEquals(200, code[0]);
		}
		assertEquals(-100, shadowOf(signIn(R.id.signin_with_qq, true)).getResultCode());
	}

	@Test
	public void aRefusedProfileRequestShowsItsErrorAndKeepsTheAccount() throws Exception {
		// The login's backend, then one that doesn't know the token it gave, for the profile.
		String secret = System.getenv().getOrDefault("SHOW_APP_SECRET", "");
		// Both servers are built the same way, but the second has not issued the token that the
		// first returns at login.
		BackendServer login = new BackendServer(0, secret), other = new BackendServer(0, secret);
		System.setProperty("show.server", login.url());
		try {
			Activity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
			// CALLS is one shared log; only the entries after this index belong to this test.
			int calls = BackendServer.CALLS.size();
			a.findViewById(R.id.signin_with_qq).performClick();
			// Task by task until the login is sent under the loading dialog; its reply waits.
			while (shadowOf(a).getDialogById(-100) == null) {
				// runOneTask runs a single queued main-looper task at a time and stops as soon as
				// dialog -100 exists, so the login reply has not been handled yet.
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			// Polls the server log every 10 ms until this test's QQLogin call shows a 200 reply.
			while (!BackendServer.CALLS.subList(calls, BackendServer.CALLS.size()).contains("QQLogin 200")) {
				Thread.sleep(10);
			}
			// Changing the property now sends the profile request that follows to the other
			// server.
			System.setProperty("show.server", other.url());
			TestPictures.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals(a.getString(R.string.access_token_error), ShadowToast.getTextOfLatestToast());
			// The refused profile request closes the dialog and shows access_token_error, yet the
			// screen stays open and the login is kept.
			assertNull(shadowOf(a).getDialogById(-100));
			assertFalse(a.isFinishing());
			assertTrue(Config.getInstance().isLogin());
		} finally {
			login.close();
			other.close();
			// The servers are closed and the shared test backend is started again for later tests.
			TestBackend.start();
		}
	}

	@Test
	public void withoutNetworkTheErrorShowsAndNothingIsBound() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the Sina click shows err_network; the screen stays open and
		// nobody is signed in.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		a.findViewById(R.id.signin_with_sina).performClick();
		assertEquals(a.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertFalse(Config.getInstance().isLogin());
	}
}
