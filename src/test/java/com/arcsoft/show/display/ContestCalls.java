package com.arcsoft.show.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.arcsoft.show.Config;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.GetMyPhotoParam;
import com.arcsoft.show.server.data.GetMyPhotoRes;
import com.arcsoft.show.server.data.GetPhotoParam;
import com.arcsoft.show.server.data.GetPhotoRes;
import com.arcsoft.show.server.data.LotteryDrawParam;
import com.arcsoft.show.server.data.LotteryDrawRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.PhotoPKParam;
import com.arcsoft.show.server.data.PhotoPKRes;
import com.arcsoft.show.server.data.QQLoginParam;
import com.arcsoft.show.server.data.SnsLoginRes;
import com.arcsoft.show.server.data.UploadMZLadyInfoParam;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.server.data.VotePhotoParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.imageio.ImageIO;

import stub.backend.BackendServer;

/**
 * What the contest screens' tests share: accounts and calls made as the app's other screens make
 * them, and a backend of their own for tests whose outcome depends on the backend's history.
 */
final class ContestCalls {
	interface Steps {
		void run() throws Exception;
	}

	/** The backend of the steps that onFreshBackend runs. */
	static BackendServer fresh;

	/** Runs steps against a backend that nothing else has used, then points the app back where it was. */
	static void onFreshBackend(Steps steps) throws Exception {
		String before = System.getProperty("show.server");
		BackendServer server = new BackendServer(0, System.getenv().getOrDefault("SHOW_APP_SECRET", ""));
		fresh = server;
		System.setProperty("show.server", server.url());
		try {
			steps.run();
		} finally {
			server.close();
			if (before == null) {
				System.clearProperty("show.server");
			} else {
				System.setProperty("show.server", before);
			}
		}
	}

	/** Sends one call and returns the code and the reply that RPCClient's thread delivers. */
	static Object[] call(Function<RPCClient.OnRequestListener, Integer> send) throws InterruptedException {
		BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
		send.apply((code, requestCode, requestId, res) -> replies.add(new Object[] { code, res }));
		Object[] reply = replies.poll(30, TimeUnit.SECONDS);
		assertNotNull(reply);
		return reply;
	}

	/** A new account, kept by Config as SignInActivity keeps it after a QQ sign-in. */
	static UserInfo signIn() throws InterruptedException {
		QQLoginParam p = new QQLoginParam();
		p.setOpenid("PRIZE" + System.nanoTime());
		p.setSNSAccessToekn("qq-token");
		Object[] reply = call(l -> RPCClient.getInstance().QQLogin(p, l));
		assertEquals(200, reply[0]);
		SnsLoginRes res = (SnsLoginRes) reply[1];
		UserInfo user = new UserInfo();
		user.mUserID = Integer.parseInt(res.getUserid());
		user.mAccessToken = res.getAccess_token();
		Config.getInstance().storeUserInfo(user);
		return Config.getInstance().getUserInfo();
	}

	static void vote(UserInfo user, int photo) throws InterruptedException {
		VotePhotoParam p = new VotePhotoParam();
		p.setUserid(user.mUserID);
		p.setAccess_token(user.mAccessToken);
		p.setId(photo);
		assertEquals(200, call(l -> RPCClient.getInstance().votePhoto(p, l))[0]);
	}

	/** Draws in the lottery of the given champion, as ChampionActivity does. */
	static LotteryDrawRes draw(UserInfo user, int champion) throws InterruptedException {
		LotteryDrawParam p = new LotteryDrawParam();
		p.setAccess_token(user.mAccessToken);
		p.setUserid(String.valueOf(user.mUserID));
		p.setId(String.valueOf(champion));
		Object[] reply = call(l -> RPCClient.getInstance().lotteryDraw(p, l));
		assertEquals(200, reply[0]);
		return (LotteryDrawRes) reply[1];
	}

	/** Enters a picture into the contest, as UploadActivity sends it; returns the reply's code. */
	static int upload(UserInfo user) throws InterruptedException {
		UploadMZLadyInfoParam p = new UploadMZLadyInfoParam();
		UploadMZLadyInfoParam.PointInfo face = new UploadMZLadyInfoParam.PointInfo();
		face.setScanface("1");
		p.setPoint(face);
		p.setAccess_token(user.mAccessToken);
		p.setUserid(user.mUserID);
		p.setMobile("13800000000");
		// A picture that decodes, as the screens that show it download and decode it.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return (Integer) call(l -> RPCClient.getInstance().uploadMZLadyInfo(p, l, jpeg.toByteArray()))[0];
	}

	/** The user's newest photo in the contest, as FragmentWeekly reads it. */
	static PhotoInfo myPhoto(UserInfo user) throws InterruptedException {
		GetMyPhotoParam p = new GetMyPhotoParam();
		p.setUserid(user.mUserID);
		p.setAccess_token(user.mAccessToken);
		Object[] reply = call(l -> RPCClient.getInstance().getMyPhoto(p, l));
		assertEquals(200, reply[0]);
		return ((GetMyPhotoRes) reply[1]).getList().get(0);
	}

	static PhotoPKRes pk(int photo, String type) throws InterruptedException {
		PhotoPKParam p = new PhotoPKParam();
		p.setId(photo);
		p.setType(type);
		Object[] reply = call(l -> RPCClient.getInstance().photoPK(p, l));
		assertEquals(200, reply[0]);
		return (PhotoPKRes) reply[1];
	}

	/** The weekly stream as the signed-in user sees it, newest first, as FragmentWeekly asks for it. */
	static List<PhotoInfo> stream(int pageSize) throws InterruptedException {
		GetPhotoParam p = new GetPhotoParam();
		p.setUserid(Config.getInstance().getUserId());
		p.setPageindex(1);
		p.setPagesize(pageSize);
		Object[] reply = call(l -> RPCClient.getInstance().getPhoto(p, l));
		assertEquals(200, reply[0]);
		return ((GetPhotoRes) reply[1]).getList();
	}

	/** Makes the weekly stream at least count photos long with other users' photos; Config keeps its user. */
	static void fillStream(int count) throws InterruptedException {
		UserInfo me = new UserInfo();
		me.mUserID = Config.getInstance().getUserId();
		me.mAccessToken = Config.getInstance().getUserInfo().mAccessToken;
		for (int have = stream(1000).size(); have < count; have += 2) {
			UserInfo other = signIn();
			upload(other);
			upload(other);
		}
		Config.getInstance().storeUserInfo(me);
		Config.getInstance().getUserInfo();
	}
}
