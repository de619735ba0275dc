package com.arcsoft.show.view;

/**
 * Turns the drags and pinches that ComplexGestureDetector finds into pan and zoom of a FaceView.
 */
public class MyGestureDetector {
	private final FaceView mFaceView;

	public MyGestureDetector(FaceView faceView) {
		mFaceView = faceView;
	}

	public void onDrag(float dx, float dy) {
		mFaceView.translate(dx, dy);
	}

	public void onZoom(float factor, float focusX, float focusY) {
		mFaceView.zoom(factor, focusX, focusY);
	}
}
