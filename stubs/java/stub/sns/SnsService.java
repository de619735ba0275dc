/*
 * Stand-in for the social networks' sign-in (OAuth) and posting services that
 * com.arcsoft.show.sns.Share talks to: Sina Weibo ("sina"), Tencent Weibo ("tencent"), QQ/Qzone
 * ("qzone") and Renren ("renren"). Their SDKs and servers cannot be had here. Signing in grants a
 * token, an id (uid or openid) and a user name; the device's user has one account on each network,
 * so signing in again gives the same id and name with a new token. A post made with a token of
 * that network and a readable picture is accepted and answered with a JSON body that carries a new
 * post id.
 */
package stub.sns;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class SnsService {
	/** Lifetime of a granted token, in seconds (30 days). */
	public static final long TOKEN_LIFETIME = 30L * 24 * 3600;

	private static final AtomicLong sSerial = new AtomicLong(System.currentTimeMillis() % 100000000L);
	/** The account id of the user on each network. */
	private static final Map<String, Long> sAccounts = new HashMap<String, Long>();
	/** The text of the last accepted post, kept for the tests to read. */
	private static String sLastText;

	public static class Grant {
		public final String token;
		public final String uid;
		public final String user;
		public final long expiresIn;

		Grant(String token, String uid, String user, long expiresIn) {
			this.token = token;
			this.uid = uid;
			this.user = user;
			this.expiresIn = expiresIn;
		}
	}

	public static synchronized String getLastText() {
		return sLastText;
	}

	/** Signs the user in to the network named by tag. */
	public static synchronized Grant authorize(String tag) {
		Long n = sAccounts.get(tag);
		if (n == null) {
			n = sSerial.incrementAndGet();
			sAccounts.put(tag, n);
		}
		String token = tag + "." + UUID.randomUUID().toString().replace("-", "");
		return new Grant(token, String.valueOf(1000000000L + n), tag + "_user_" + n, TOKEN_LIFETIME);
	}

	/**
	 * The stand-in signs in without starting an activity, so no activity result is its own.
	 * Returns whether the result was used.
	 */
	public static boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Posts text with the picture at picturePath (may be null). The answer begins with
	 * {"data":{"id":" followed by the 15-digit post id.
	 */
	public static String post(String tag, String token, String text, String picturePath) throws IOException {
		if (token == null || !token.startsWith(tag + ".")) {
			throw new IllegalStateException(tag + " post without user authorization");
		}
		long pictureBytes = 0;
		if (picturePath != null) {
			File picture = new File(picturePath);
			if (!picture.isFile()) {
				throw new FileNotFoundException(picturePath);
			}
			pictureBytes = picture.length();
		}
		synchronized (SnsService.class) {
			sLastText = text;
		}
		String id = String.format("%015d", 100000000000000L + sSerial.incrementAndGet());
		return "{\"data\":{\"id\":\"" + id + "\",\"text_length\":" + (text == null ? 0 : text.length())
				+ ",\"picture_bytes\":" + pictureBytes + "}}";
	}
}
