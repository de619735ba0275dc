package com.arcsoft.show.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.arcsoft.show.Config;
import com.arcsoft.show.TestBackend;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.GetMyPhotoParam;
import com.arcsoft.show.server.data.GetMyPhotoRes;
import com.arcsoft.show.server.data.GetPhotoParam;
import com.arcsoft.show.server.data.GetPhotoRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.SinaLoginParam;
import com.arcsoft.show.server.data.SnsLoginRes;
import com.arcsoft.show.server.data.UploadMZLadyInfoParam;
import com.arcsoft.show.server.data.UserInfo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: accounts and photos on the backend stand-in, and waiting for its replies. */
class Contest {

	/** Lets time pass on the main looper until cond holds: replies and downloads come from other threads. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Sends one call through RPCClient and returns its reply, which must be OK. */
	@SuppressWarnings("unchecked")
	static <T> T call(Function<RPCClient.OnRequestListener, Integer> send) throws InterruptedException {
		BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
		send.apply((code, requestCode, requestId, res) -> replies.add(new Object[] { code, res }));
		Object[] reply = replies.poll(30, TimeUnit.SECONDS);
		assertNotNull(reply);
		assertEquals(200, reply[0]);
		return (T) reply[1];
	}

	/** A new account, signed in and stored in Config as SignInActivity does it. */
	static SnsLoginRes signIn() throws InterruptedException {
		TestBackend.start();
		SinaLoginParam p = new SinaLoginParam();
		p.setUid("contest" + System.nanoTime());
		p.setSNSAccessToekn("sina-token");
		SnsLoginRes me = call(l -> RPCClient.getInstance().sinaLogin(p, l));
		UserInfo info = new UserInfo();
		info.mUserID = Integer.parseInt(me.getUserid());
		info.mAccessToken = me.getAccess_token();
		Config.getInstance().setUserInfo(info);
		Config.getInstance().getUserInfo();
		return me;
	}

	/** Uploads a picture (a plain JPEG) for the signed-in user and returns the new photo. */
	static PhotoInfo upload(SnsLoginRes me) throws Exception {
		BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(10, 10, 70, 100);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		UploadMZLadyInfoParam p = new UploadMZLadyInfoParam();
		UploadMZLadyInfoParam.PointInfo face = new UploadMZLadyInfoParam.PointInfo();
		face.setScanface("1");
		p.setPoint(face);
		p.setAccess_token(me.getAccess_token());
		p.setUserid(Integer.parseInt(me.getUserid()));
		p.setMobile("13800000000");
		call(l -> RPCClient.getInstance().uploadMZLadyInfo(p, l, jpeg.toByteArray()));
		GetMyPhotoParam q = new GetMyPhotoParam();
		q.setUserid(Integer.parseInt(me.getUserid()));
		q.setAccess_token(me.getAccess_token());
		GetMyPhotoRes mine = call(l -> RPCClient.getInstance().getMyPhoto(q, l));
		return mine.getList().get(0);
	}

	/** The weekly stream as the signed-in user (or nobody) sees it, newest first. */
	static List<PhotoInfo> stream(int pageSize) throws InterruptedException {
		TestBackend.start();
		GetPhotoParam p = new GetPhotoParam();
		p.setUserid(Config.getInstance().getUserId());
		p.setPageindex(1);
		p.setPagesize(pageSize);
		GetPhotoRes res = call(l -> RPCClient.getInstance().getPhoto(p, l));
		return res.getList();
	}

	/** Makes the stream longer than one page of 33, by other users' uploads. */
	static void fillStream(int count) throws Exception {
		UserInfo me = new UserInfo();
		me.mUserID = Config.getInstance().getUserInfo().mUserID;
		me.mAccessToken = Config.getInstance().getUserInfo().mAccessToken;
		int have = stream(1000).size();
		for (int i = have; i < count; i += 2) {
			SnsLoginRes other = signIn();
			upload(other);
			upload(other);
		}
		Config.getInstance().setUserInfo(me);
		Config.getInstance().getUserInfo();
	}
}
