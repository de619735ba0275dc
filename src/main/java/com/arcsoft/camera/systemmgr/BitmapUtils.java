package com.arcsoft.camera.systemmgr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers of the camera module. Each returns a new bitmap and leaves the source as it is.
 */
public class BitmapUtils {

	/**
	 * Rotates clockwise by degrees, a multiple of 90 (the camera's quarter turns); 90 and 270 swap
	 * width and height. Pixels are moved exactly, none is filtered.
	 */
	public static Bitmap bitmapRotate(Bitmap src, int degrees) {
		int w = src.getWidth(), h = src.getHeight();
		int turns = ((degrees / 90) % 4 + 4) % 4;
		int dw = turns % 2 == 0 ? w : h;
		int dh = turns % 2 == 0 ? h : w;
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int dx = turns == 0 ? x : turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - x : y;
				int dy = turns == 0 ? y : turns == 1 ? x : turns == 2 ? h - 1 - y : w - 1 - x;
				out[dy * dw + dx] = in[y * w + x];
			}
		}
		return Bitmap.createBitmap(out, dw, dh, Bitmap.Config.ARGB_8888);
	}

	/**
	 * bVertical turns the picture upside down, bHorizontal mirrors it left to right.
	 */
	public static Bitmap bitmapFlip(Bitmap src, boolean bVertical, boolean bHorizontal) {
		int w = src.getWidth(), h = src.getHeight();
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		src.getPixels(in, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				out[(bVertical ? h - 1 - y : y) * w + (bHorizontal ? w - 1 - x : x)] = in[y * w + x];
			}
		}
		return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Returns the part of src inside rect, or null when rect does not lie within src.
	 */
	public static Bitmap bitmapCrop(Bitmap src, Rect rect) {
		if (rect.left < 0 || rect.top < 0 || rect.width() <= 0 || rect.height() <= 0
				|| rect.right > src.getWidth() || rect.bottom > src.getHeight()) {
			return null;
		}
		return Bitmap.createBitmap(src, rect.left, rect.top, rect.width(), rect.height());
	}

	/**
	 * Copies src into a new ARGB_8888 bitmap whose corners are cut to the given radius and left
	 * transparent; a radius of half the side gives a circle.
	 */
	public static Bitmap toRoundCorner(Bitmap src, float radius) {
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, src.getWidth(), src.getHeight());
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return output;
	}
}
