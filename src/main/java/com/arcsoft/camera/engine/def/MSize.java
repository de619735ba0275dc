package com.arcsoft.camera.engine.def;

/**
 * A width and height in pixels, such as a camera preview size or the screen size.
 */
public class MSize {
	public int width;
	public int height;

	public MSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
