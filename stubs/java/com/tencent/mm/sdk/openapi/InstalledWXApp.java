/*
 * Stand-in for the old WeChat SDK (package com.tencent.mm.sdk.openapi) that the app was built
 * with; the served WeChat SDK lives under another package. Together the classes here act as an
 * installed WeChat that accepts each well-formed request and keeps the last one (InstalledWXApp).
 */
package com.tencent.mm.sdk.openapi;

/**
 * The WeChat app as this machine has it: installed, new enough for timeline sharing, accepting
 * every request that passes checkArgs. The last accepted request is kept for the tests to read.
 */
public class InstalledWXApp implements IWXAPI {
	/** API level of the installed app: the first that shares to the timeline. */
	public static final int SUPPORTED_API = 0x21020001;

	private static BaseReq sLastReq;
	private static int sOpenCount;

	private final String mAppId;

	InstalledWXApp(String appId) {
		mAppId = appId;
	}

	public static synchronized BaseReq getLastReq() {
		return sLastReq;
	}

	/** How often the app was brought up with openWXApp, for the tests to read. */
	public static synchronized int getOpenCount() {
		return sOpenCount;
	}

	@Override
	public boolean registerApp(String appId) {
		return appId != null && appId.equals(mAppId);
	}

	@Override
	public boolean isWXAppInstalled() {
		return true;
	}

	@Override
	public boolean isWXAppSupportAPI() {
		return getWXAppSupportAPI() > 0;
	}

	@Override
	public int getWXAppSupportAPI() {
		return SUPPORTED_API;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (req == null || !req.checkArgs()) {
			return false;
		}
		synchronized (InstalledWXApp.class) {
			sLastReq = req;
		}
		return true;
	}

	@Override
	public boolean openWXApp() {
		synchronized (InstalledWXApp.class) {
			sOpenCount++;
		}
		return true;
	}
}
