/*
 * Runs RPCClient's asynchronous calls against a local backend and checks what the listener
 * receives. Each test sends requests through the shared singleton, and call() blocks on a queue
 * until RPCClient's thread hands back the reply. The helpers signIn, upload, vote and myPhotos
 * fill parameter objects from a signed-in account. Several tests repoint the client by setting the
 * "show.server" system property to another server or to a closed port. They put it back to url in
 * finally, so that later tests reach the backend again.
 */
package com.arcsoft.show.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.arcsoft.show.TestBackend;
import com.arcsoft.show.server.data.DynamicAdParam;
import com.arcsoft.show.server.data.DynamicAdRes;
import com.arcsoft.show.server.data.GetMyPhotoParam;
import com.arcsoft.show.server.data.GetMyPhotoRes;
import com.arcsoft.show.server.data.GetPhotoParam;
import com.arcsoft.show.server.data.GetPhotoRes;
import com.arcsoft.show.server.data.GetUserInfoByIdParam;
import com.arcsoft.show.server.data.GetUserInfoByIdRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.ProductAd2Param;
import com.arcsoft.show.server.data.ProductAd2Res;
import com.arcsoft.show.server.data.PushProductParam;
import com.arcsoft.show.server.data.PushProductRes;
import com.arcsoft.show.server.data.SinaLoginParam;
import com.arcsoft.show.server.data.SnsLoginRes;
import com.arcsoft.show.server.data.StatusBarInfo;
import com.arcsoft.show.server.data.UpdateDeviceTokenParam;
import com.arcsoft.show.server.data.UpdateParam;
import com.arcsoft.show.server.data.UpdateRes;
import com.arcsoft.show.server.data.UpdateUserProfileParam;
import com.arcsoft.show.server.data.UploadMZLadyInfoParam;
import com.arcsoft.show.server.data.VotePhotoParam;
import com.arcsoft.show.server.data.VotePhotoRes;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** The app's calls through RPCClient, as the screens send them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RPCClientTest {
	/**
	 * The uploaded bytes. uploadedPhotoIsServedListedAndVoted reads them back from the photo's URL
	 * and requires an exact match.
	 */
	private static final byte[] PICTURE = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
	/**
	 * Static, so it keeps counting across the fresh instance JUnit makes for each test: every
	 * sign-in in the run uses a new uid.
	 */
	private static int sAccounts;
	/**
	 * One shared instance for all tests; its worker thread invokes the listeners.
	 */
	private final RPCClient rpc = RPCClient.getInstance();
	/**
	 * The backend address that tests restore into "show.server" after pointing the client
	 * elsewhere.
	 */
	private String url;

	private static class Reply {
		int code;
		Object res;
	}

	/** Sends one call and waits for the reply that RPCClient's thread delivers. */
	private static Reply call(Function<RPCClient.OnRequestListener, Integer> send) throws InterruptedException {
		// The queue hands the reply from RPCClient's thread to the waiting test thread;
		// requestCode and requestId are dropped.
		BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
		send.apply((code, requestCode, requestId, res) -> {
			Reply r = new Reply();
			r.code = code;
			r.res = res;
			replies.add(r);
		});
		// A reply that never comes gives null after 60 seconds, which assertNotNull turns into a
		// failure instead of a hang.
		Reply r = replies.poll(60, TimeUnit.SECONDS);
		assertNotNull(r);
		return r;
	}

	/** A new account, as SignInActivity makes it from a Sina sign-in. */
	private SnsLoginRes signIn() throws InterruptedException {
		SinaLoginParam p = new SinaLoginParam();
		// For example, the first sign-in of the run sends uid "test1" and the second "test2".
		p.setUid("test" + (++sAccounts));
		p.setSNSAccessToekn("sina-token");
		Reply r = call(l -> rpc.sinaLogin(p, l));
		assertEquals(200, r.code);
		return (SnsLoginRes) r.res;
	}

	private int upload(SnsLoginRes me) throws InterruptedException {
		UploadMZLadyInfoParam p = new UploadMZLadyInfoParam();
		UploadMZLadyInfoParam.PointInfo face = new UploadMZLadyInfoParam.PointInfo();
		face.setScanface("1");
		p.setPoint(face);
		p.setAccess_token(me.getAccess_token());
		// The user id comes back as a string and must be numeric, or parseInt throws.
		p.setUserid(Integer.parseInt(me.getUserid()));
		p.setMobile("13800000000");
		// Only the code is returned; the result object is dropped.
		return call(l -> rpc.uploadMZLadyInfo(p, l, PICTURE)).code;
	}

	private Reply vote(SnsLoginRes me, int photo) throws InterruptedException {
		VotePhotoParam p = new VotePhotoParam();
		p.setUserid(Integer.parseInt(me.getUserid()));
		p.setAccess_token(me.getAccess_token());
		p.setId(photo);
		return call(l -> rpc.votePhoto(p, l));
	}

	private Reply myPhotos(SnsLoginRes me, String token) throws InterruptedException {
		GetMyPhotoParam p = new GetMyPhotoParam();
		p.setUserid(Integer.parseInt(me.getUserid()));
		p.setAccess_token(token);
		return call(l -> rpc.getMyPhoto(p, l));
	}

	@Before
	public void pointAtBackend() {
		// Runs before every test, so url is set before any test changes the property.
		url = TestBackend.start();
	}

	@Test
	public void profileIsKeptAndSignOutAnswersOk() throws Exception {
		SnsLoginRes me = signIn();
		int id = Integer.parseInt(me.getUserid());
		UpdateUserProfileParam p = new UpdateUserProfileParam();
		p.setUserid(id);
		p.setAccessToken(me.getAccess_token());
		// Holds '+', spaces and '%', which URL encoding treats specially; the later assertion
		// requires the name to come back unchanged.
		p.setUsername("Amy + Bo 100%");
		p.setSex("1");
		p.setMoblie("13800000000");
		p.setQQ("12345");
		p.setBirthday("1990-2-3");
		assertEquals(200, call(l -> rpc.updateUserProfile(p, l)).code);

		GetUserInfoByIdParam q = new GetUserInfoByIdParam();
		q.setUserid(id);
		q.setAccessToken(me.getAccess_token());
		Reply r = call(l -> rpc.getUserInfoByID(q, l));
		assertEquals(200, r.code);
		GetUserInfoByIdRes info = (GetUserInfoByIdRes) r.res;
		assertEquals(me.getUserid(), info.getUserid());
		assertEquals("Amy + Bo 100%", info.getUsername());
		assertEquals("1", info.getSex());
		assertEquals("13800000000", info.getMobile());
		assertEquals("12345", info.getQQ());
		assertEquals("1990-2-3", info.getBirthday());

		// PersonalInfoActivity signs out only on 1 (ErrorCode.OK).
		UpdateDeviceTokenParam out = new UpdateDeviceTokenParam();
		out.setUserid(id);
		out.setAccess_token(me.getAccess_token());
		out.setFlag(0);
		assertEquals(ErrorCode.OK, call(l -> rpc.updateDeviceToken(out, l)).code);
	}

	@Test
	public void uploadedPhotoIsServedListedAndVoted() throws Exception {
		SnsLoginRes me = signIn();
		assertEquals(200, upload(me));
		Reply r = myPhotos(me, me.getAccess_token());
		assertEquals(200, r.code);
		GetMyPhotoRes mine = (GetMyPhotoRes) r.res;
		assertEquals("0", mine.getIsblack());
		// A fresh account with exactly one upload, so the count is 1 and the list has one entry.
		assertEquals(1, mine.getNum());
		PhotoInfo photo = mine.getList().get(0);
		// Fetched directly over HTTP, not through RPCClient.
		try (InputStream in = new URL(photo.getPicdetail()).openStream()) {
			assertArrayEquals(PICTURE, in.readAllBytes());
		}

		r = vote(me, photo.getId());
		assertEquals(200, r.code);
		// The photo is new and this is its first vote, so the count is "1".
		assertEquals("1", ((VotePhotoRes) r.res).getVotenum());
		GetPhotoParam p = new GetPhotoParam();
		p.setUserid(Integer.parseInt(me.getUserid()));
		p.setPageindex(1);
		p.setPagesize(33);
		r = call(l -> rpc.getPhoto(p, l));
		assertEquals(200, r.code);
		// Index 0 is expected to be the photo just uploaded, so this relies on the list putting
		// the newest first.
		PhotoInfo newest = ((GetPhotoRes) r.res).getList().get(0);
		assertEquals(photo.getId(), newest.getId());
		// isvote reflects the requesting user's own vote.
		assertEquals("1", newest.getIsvote());
	}

	@Test
	public void homeScreenCallsAnswer() throws Exception {
		DynamicAdParam ads = new DynamicAdParam();
		ads.setGmid("gmid");
		Reply r = call(l -> rpc.daynamicAd(ads, l));
		assertEquals(200, r.code);
		String picture = ((DynamicAdRes) r.res).getAdPushHigh().get(0).url;
		// The ad picture URL must itself be served with HTTP 200.
		assertEquals(200, ((HttpURLConnection) new URL(picture).openConnection()).getResponseCode());

		ProductAd2Param banner = new ProductAd2Param();
		banner.setGmid("gmid");
		r = call(l -> rpc.productAd2(banner, l));
		assertEquals(200, r.code);
		// The first mid-tier entry is expected to carry two sub entries.
		assertEquals(2, ((ProductAd2Res) r.res).getAd_push_mid().get(0).getSub().size());

		PushProductParam push = new PushProductParam();
		push.setVersion("1.0");
		r = call(l -> rpc.pushProduct(push, l));
		assertEquals(200, r.code);
		assertNotNull(((PushProductRes) r.res).getList().get(0).getMd5());

		UpdateParam update = new UpdateParam();
		update.setVersion("1.0");
		r = call(l -> rpc.checkUpdate(update, l));
		assertEquals(200, r.code);
		assertEquals("yes", ((UpdateRes) r.res).getIsnew());
	}

	@Test
	public void secondVoteAndUploadPastQuotaAreRefused() throws Exception {
		SnsLoginRes me = signIn();
		// Votes on photo id 1 from a fresh account. The first vote is accepted; the identical
		// second one must be refused with -549.
		assertEquals(200, vote(me, 1).code);
		assertEquals(-549, vote(me, 1).code);
		assertEquals(200, upload(me));
		assertEquals(200, upload(me));
		// Two uploads pass and the third from the same account hits the upload limit.
		assertEquals(ErrorCode.MAX_UPLOAD_NUM, upload(me));
	}

	@Test
	public void badTokenAndBadSignAreRefused() throws Exception {
		SnsLoginRes me = signIn();
		// Prefixing "not" makes the token differ from the one issued.
		assertEquals(ErrorCode.INVALID_TOKEN, myPhotos(me, "not" + me.getAccess_token()).code);
		// Port 0 takes a free port. This server checks signatures against another secret, so the
		// app's correctly signed call fails verification.
		BackendServer other = new BackendServer(0, "not the app's secret");
		try {
			// The property changes between calls, so these tests rely on RPCClient reading it for
			// each request.
			System.setProperty("show.server", other.url());
			assertEquals(ErrorCode.INVALID_SIGNATURE, myPhotos(me, me.getAccess_token()).code);
		} finally {
			other.close();
			System.setProperty("show.server", url);
		}
	}

	@Test
	public void lostConnectionGivesNetworkError() throws Exception {
		int closed;
		// Takes a free port and closes the socket, leaving nothing listening there, so the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("show.server", "http://127.0.0.1:" + closed);
		try {
			Reply r = call(l -> rpc.getPhoto(new GetPhotoParam(), l));
			assertEquals(ErrorCode.NETWORK_ERROR, r.code);
			// On a network error the listener gets no result object.
			assertNull(r.res);
		} finally {
			System.setProperty("show.server", url);
		}
	}

	/** A server that answers every call with body, as another backend might; the app is pointed at it. */
	private static HttpServer answering(String body) throws IOException {
		// Port 0 lets the system choose a free port; backlog 0 means the system default.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The exact body length is sent as Content-Length.
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		// Callers must stop the server and restore "show.server" themselves.
		System.setProperty("show.server", "http://127.0.0.1:" + s.getAddress().getPort());
		return s;
	}

	@Test
	public void adReplyWithoutTheHighTierIsDecoded() throws Exception {
		// The reply has no ad_push_high field, and its text is URL-encoded: "Summer+looks" must
		// decode to "Summer looks" and the escaped link to a plain URL.
		HttpServer s = answering("<ProductAd2Result>{\"app_res_code\":\"200\",\"ad_push_mid\":[{\"id\":\"7\","
				+ "\"title\":\"Summer+looks\",\"linkurl\":\"http%3A%2F%2Fads.example%2Fsummer\"}]}</ProductAd2Result>");
		try {
			Reply r = call(l -> rpc.productAd2(new ProductAd2Param(), l));
			assertEquals(200, r.code);
			StatusBarInfo ad = ((ProductAd2Res) r.res).getAd_push_mid().get(0);
			assertEquals("Summer looks", ad.getTitle());
			assertEquals("http://ads.example/summer", ad.getLinkurl());
		} finally {
			s.stop(0);
			System.setProperty("show.server", url);
		}
	}

	@Test
	public void malformedReplyGivesUnknownErrorAndLaterCallsAreAnswered() throws Exception {
		// The JSON breaks off after "code":, so parsing fails.
		HttpServer s = answering("<GetPhotoResult>{\"code\":</GetPhotoResult>");
		try {
			Reply r = call(l -> rpc.getPhoto(new GetPhotoParam(), l));
			assertEquals(ErrorCode.UNKNOWN_ERROR, r.code);
			assertNull(r.res);
		} finally {
			s.stop(0);
			System.setProperty("show.server", url);
		}
		// The same singleton still answers after the parse failure, so the failure did not end its
		// worker.
		assertEquals(200, call(l -> rpc.getPhoto(new GetPhotoParam(), l)).code);
	}

	@Test
	public void uninitEndsAnIdleWorker() throws Exception {
		// The private constructor gives a separate instance, so uninit leaves the singleton's
		// worker running for the other tests.
		Constructor<RPCClient> c = RPCClient.class.getDeclaredConstructor();
		c.setAccessible(true);
		RPCClient idle = c.newInstance();
		Thread.sleep(500); // its worker now waits for a call
		// A daemon thread runs uninit: if it hangs, the join times out after 10 seconds and the
		// test fails without blocking JVM exit.
		Thread t = new Thread(idle::uninit);
		t.setDaemon(true);
		t.start();
		t.join(10000);
		assertFalse(t.isAlive());
	}
}
