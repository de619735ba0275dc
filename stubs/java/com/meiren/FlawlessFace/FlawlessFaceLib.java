/*
 * Stand-in for the FlawlessFace face-makeup library (com.meiren.FlawlessFace.FlawlessFaceLib),
 * whose native code cannot be had here. LoadModel keeps the model text (the template dir is not
 * needed); Process tints the bitmap in place with a colour and strength taken from a checksum of
 * that text, so each model gives its own plain, visible change.
 */
package com.meiren.FlawlessFace;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class FlawlessFaceLib {
	private static String sModel;

	public static synchronized int LoadModel(String model, String templateDir) {
		sModel = model;
		return 0;
	}

	/**
	 * Mixes every pixel with the model's tint, by 10 to 40 percent; alpha stays. With no model
	 * the bitmap is left as it is and -1 is returned.
	 */
	public static synchronized int Process(Bitmap bmp, int faceIndex, Object reserved) {
		if (sModel == null) {
			return -1;
		}
		CRC32 crc = new CRC32();
		crc.update(sModel.getBytes(StandardCharsets.UTF_8));
		long v = crc.getValue();
		int tr = (int) (v & 0xff), tg = (int) ((v >> 8) & 0xff), tb = (int) ((v >> 16) & 0xff);
		int percent = 10 + (int) ((v >> 24) % 31);

		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			r += (tr - r) * percent / 100;
			g += (tg - g) * percent / 100;
			b += (tb - b) * percent / 100;
			pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		return 0;
	}
}
