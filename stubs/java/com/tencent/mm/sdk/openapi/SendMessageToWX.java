/*
 * Stand-in for the old WeChat SDK (package com.tencent.mm.sdk.openapi) that the app was built
 * with; the served WeChat SDK lives under another package. Together the classes here act as an
 * installed WeChat that accepts each well-formed request and keeps the last one (InstalledWXApp).
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		/** Chat with one friend. */
		public static final int WXSceneSession = 0;
		/** The user's timeline ("moments"). */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene = WXSceneSession;

		@Override
		public boolean checkArgs() {
			return message != null && message.checkArgs()
					&& (scene == WXSceneSession || scene == WXSceneTimeline);
		}
	}
}
