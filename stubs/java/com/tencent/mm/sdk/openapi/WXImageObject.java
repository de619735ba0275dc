/*
 * Stand-in for the old WeChat SDK (package com.tencent.mm.sdk.openapi) that the app was built
 * with; the served WeChat SDK lives under another package. Together the classes here act as an
 * installed WeChat that accepts each well-formed request and keeps the last one (InstalledWXApp).
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	public WXImageObject() {
	}

	/** Holds the bitmap as JPEG bytes. */
	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		imageData = out.toByteArray();
	}

	@Override
	public boolean checkArgs() {
		return imageData != null && imageData.length > 0;
	}
}
