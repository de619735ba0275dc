package com.arcsoft.camera.systemmgr;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the camera screen's short messages.
 */
public class ToastMgr {
	private Toast mToast = null;

	/**
	 * duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1); bReplace cancels the message still
	 * showing, so quick taps don't queue up messages.
	 */
	public void showQuickMessage(Context context, int resId, int duration, boolean bReplace) {
		if (bReplace && mToast != null) {
			mToast.cancel();
		}
		mToast = Toast.makeText(context, resId, duration);
		mToast.show();
	}
}
