package com.arcsoft.camera.systemmgr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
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
	 * Rotates clockwise by degrees about the centre; 90 and 270 swap width and height.
	 */
	public static Bitmap bitmapRotate(Bitmap src, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * bVertical turns the picture upside down, bHorizontal mirrors it left to right.
	 */
	public static Bitmap bitmapFlip(Bitmap src, boolean bVertical, boolean bHorizontal) {
		Matrix matrix = new Matrix();
		matrix.postScale(bHorizontal ? -1 : 1, bVertical ? -1 : 1);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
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
