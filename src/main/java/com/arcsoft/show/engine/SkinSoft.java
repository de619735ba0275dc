package com.arcsoft.show.engine;

import android.graphics.Bitmap;

/**
 * Skin smoothing of the native library "skinsoft" (loaded by its user, FaceBeautifyActivity). Both
 * change a mutable ARGB_8888 bitmap in place.
 */
public class SkinSoft {

	/**
	 * Softens the picture with a blur of radius blur, mixed in at alpha percent, and brightens it
	 * by brightAlpha (0-255).
	 */
	public static native void Soft_Focus(Bitmap bmp, int brightAlpha, int blur, int alpha);

	/**
	 * Smooths skin with an edge-keeping filter (range sigmaR, distance sigmaD; sigmaSR and sigmaSD
	 * weigh how much of the smoothed picture is kept) and brightens it by brightAlpha (0-255).
	 */
	public static native void Skin_Soft(Bitmap bmp, double sigmaR, double sigmaD, double sigmaSR, double sigmaSD, int brightAlpha);
}
