package com.arcsoft.camera.systemmgr;

import com.arcsoft.camera.ui.UIGlobalDef;

public class ScaleUtils {

	/**
	 * Scales a length given for a 720-pixel-wide screen to this screen's width
	 * (UIGlobalDef.APP_SCREEN_SIZE); scale(90) is 90 on a 720-wide screen and 135 on a 1080-wide one.
	 */
	public static int scale(int px) {
		return px * UIGlobalDef.APP_SCREEN_SIZE.width / 720;
	}
}
