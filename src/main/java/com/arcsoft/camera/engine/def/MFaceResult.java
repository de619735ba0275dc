package com.arcsoft.camera.engine.def;

/**
 * Result of the face detector (com.arcsoft.camera.facial.FaceDetect). The native library builds
 * it through JNI with the no-arg constructor and fills the fields by name, so the names and types
 * must stay as they are.
 */
public class MFaceResult {
	/** number of faces found */
	public int facenumber;
	/** left, top, right, bottom of each face, four values per face */
	public int[] faceRect;
	/** orientation code of each face (1 = upright, 2 = 90 degrees, 3 = 270 degrees, 4 = 180 degrees) */
	public int[] faceOrient;

	public MFaceResult() {
	}
}
