/*
 * Stand-in for the old WeChat SDK (package com.tencent.mm.sdk.openapi) that the app was built
 * with; the served WeChat SDK lives under another package. Together the classes here act as an
 * installed WeChat that accepts each well-formed request and keeps the last one (InstalledWXApp).
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/** Largest thumbnail WeChat takes; the callers shrink theirs to fit. */
	public static final int THUMB_LIMIT = 32 * 1024;

	public interface IMediaObject {
		boolean checkArgs();
	}

	public IMediaObject mediaObject;
	public byte[] thumbData;
	public String title;
	public String description;

	boolean checkArgs() {
		return mediaObject != null && mediaObject.checkArgs()
				&& (thumbData == null || thumbData.length <= THUMB_LIMIT);
	}
}
