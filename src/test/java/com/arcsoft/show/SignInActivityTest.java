package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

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

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
	@Before
	public void setUp() throws Exception {
		TestBackend.start();
	}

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
		assertEquals("1", user.mSnsAccount);
		// GetUserInfoByID filled the profile after QQLogin.
		assertEquals("用户" + user.mUserID, user.mUserName);
		assertEquals("", user.mMoblie);
		assertNotNull(Share.getInstance(a.getApplicationContext()).getOpenid("qzone"));
	}

	@Test
	public void shareToSignInWithoutUploadsLeftGivesMinus100() throws Exception {
		// QQ's account: the other tests sign in with Sina and need its uploads.
		assertEquals(Activity.RESULT_OK, shadowOf(signIn(R.id.signin_with_qq, true)).getResultCode());
		UserInfo user = Config.getInstance().getUserInfo();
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
	public void withoutNetworkTheErrorShowsAndNothingIsBound() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		a.findViewById(R.id.signin_with_sina).performClick();
		assertEquals(a.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertFalse(Config.getInstance().isLogin());
	}
}
