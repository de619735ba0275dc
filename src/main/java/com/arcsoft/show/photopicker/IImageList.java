package com.arcsoft.show.photopicker;

/**
 * A list of pictures, such as an album of the media store or the samples.
 */
public interface IImageList {
	/** Reads the list; before that it is empty. */
	void openCursor();

	int getCount();

	IImage getImageAt(int i);

	/** Releases the list; it is empty afterwards. */
	void close();
}
