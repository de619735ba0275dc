/*
 * Stand-in for the old WeChat SDK (package com.tencent.mm.sdk.openapi) that the app was built
 * with; the served WeChat SDK lives under another package. Together the classes here act as an
 * installed WeChat that accepts each well-formed request and keeps the last one (InstalledWXApp).
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;

	/** Whether the request is complete enough to be sent. */
	public abstract boolean checkArgs();
}
