package com.arcsoft.show;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

/**
 * As on a device, a file that is not there decodes to null (Robolectric's legacy shadow makes up
 * a 100x100 bitmap for it).
 */
@Implements(BitmapFactory.class)
public class DeviceBitmapFactory extends ShadowBitmapFactory {
	@Implementation
	protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
		return new File(pathName).isFile() ? ShadowBitmapFactory.decodeFile(pathName, options) : null;
	}
}
