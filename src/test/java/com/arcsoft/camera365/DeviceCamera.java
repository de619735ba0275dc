package com.arcsoft.camera365;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * The test plays the camera device: a back camera (id 0, sensor turned 90) and a front one (id 1,
 * turned 270). takePicture keeps the picture callback until shoot hands it a JPEG.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	public static int displayOrientation;
	public static String flashMode;
	/** The size the last started preview runs at, as "640x480". */
	public static String previewSize;
	private static Camera.PictureCallback sJpeg;

	public static void install() {
		clearCameraInfo();
		add(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		add(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		sJpeg = null;
	}

	private static void add(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		addCameraInfo(id, info);
	}

	public static boolean pictureRequested() {
		return sJpeg != null;
	}

	public static void shoot(Bitmap picture) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		Camera.PictureCallback callback = sJpeg;
		sJpeg = null;
		callback.onPictureTaken(jpeg.toByteArray(), null);
	}

	/** Unlike Robolectric's shadow, a device opens a camera with its driver's parameters. */
	@Implementation
	protected static Camera open(int cameraId) {
		ReflectionHelpers.<Map<Integer, Camera.Parameters>>getStaticField(ShadowCamera.class, "cameraParameters").remove(cameraId);
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		previewSize = getParameters().getPreviewSize().width + "x" + getParameters().getPreviewSize().height;
	}

	/** Unlike Robolectric's shadow, a device keeps its sensor's orientation. */
	@Implementation
	@Override
	protected void setDisplayOrientation(int degrees) {
		displayOrientation = degrees;
	}

	/** A released camera never calls back with the picture it was asked for. */
	@Implementation
	@Override
	protected void release() {
		super.release();
		sJpeg = null;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		flashMode = getParameters().getFlashMode();
		sJpeg = jpeg;
	}
}
