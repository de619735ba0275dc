package com.arcsoft.camera.engine.def;

import android.hardware.Camera;

import java.util.List;

/**
 * Converts camera parameter values into the camera module's own types.
 */
public class MParametersHelp {

	/**
	 * Keeps the list order; a null list gives an empty array.
	 */
	public static MSize[] mapCameraSizeList2MSizeArray(List<Camera.Size> list) {
		if (list == null) {
			return new MSize[0];
		}
		MSize[] sizes = new MSize[list.size()];
		for (int i = 0; i < sizes.length; i++) {
			Camera.Size s = list.get(i);
			sizes[i] = new MSize(s.width, s.height);
		}
		return sizes;
	}
}
