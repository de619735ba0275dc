package com.arcsoft.camera.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.arcsoft.camera.engine.def.MSize;

/**
 * Values shared by the camera screen's widgets.
 */
public class UIGlobalDef {
	/**
	 * The screen size in pixels, portrait (width the shorter side). It starts from the display's
	 * metrics; the camera screen may set it again once its window is known.
	 */
	public static MSize APP_SCREEN_SIZE = getPortraitScreenSize(Resources.getSystem().getDisplayMetrics());

	public static MSize getPortraitScreenSize(DisplayMetrics dm) {
		return new MSize(Math.min(dm.widthPixels, dm.heightPixels), Math.max(dm.widthPixels, dm.heightPixels));
	}
}
