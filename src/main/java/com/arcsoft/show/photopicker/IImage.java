package com.arcsoft.show.photopicker;

import android.graphics.Bitmap;

/**
 * One picture of an IImageList.
 */
public interface IImage {
	/** The media store id, or the drawable resource id of a sample. */
	long getId();

	/** A file path that BitmapFactory can decode, or null when there is none. */
	String getDataPath();

	/** Whether the picture can still be opened. */
	boolean isValid();

	/** A small copy for the grid, or null when the picture can't be decoded. */
	Bitmap miniThumbBitmap();
}
