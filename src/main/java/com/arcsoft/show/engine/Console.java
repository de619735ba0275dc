package com.arcsoft.show.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.arcsoft.camera.engine.def.MFaceResult;
import com.arcsoft.camera.facial.FaceDetect;
import com.meiren.FlawlessFace.FlawlessFaceLib;

/**
 * The face engine behind Engine: face detection through FaceDetect, the outline (95 x,y points) of
 * each face found, and processing through FlawlessFaceLib with a model text. No landmark library
 * can be had, so a face's outline is a plain ellipse of 95 points inside its rectangle.
 */
public class Console {

	private static final int MAX_FACES = 8;
	private static final int OUTLINE_POINTS = 95;

	private String mModel;
	private String mTemplateDir;
	private int[][] mOutLines = new int[0][];

	public Console(Context context) {
	}

	/**
	 * Nothing to do: this engine works the same online and offline.
	 */
	public void setOnline(boolean bOnline) {
	}

	/**
	 * Finds the faces of bitmap: faceCount[0] is their number (up to the room in faceOrient),
	 * faceOrient their orientation codes and faceRect four values (left, top, right, bottom) each.
	 * Each face found gets its outline, which getOutLine reads.
	 */
	public synchronized void loadImage(Bitmap bitmap, int[] faceCount, int[] faceOrient, int[] faceRect) {
		int handle = FaceDetect.FD_Create();
		MFaceResult fr = FaceDetect.SFD_Process(handle, bitmap);
		FaceDetect.FD_Destroy(handle);

		int n = fr == null ? 0 : Math.min(fr.facenumber, Math.min(MAX_FACES, faceOrient.length));
		faceCount[0] = n;
		mOutLines = new int[n][];
		for (int i = 0; i < n; i++) {
			faceOrient[i] = fr.faceOrient[i];
			System.arraycopy(fr.faceRect, i * 4, faceRect, i * 4, 4);
			mOutLines[i] = ellipse(fr.faceRect[i * 4], fr.faceRect[i * 4 + 1], fr.faceRect[i * 4 + 2], fr.faceRect[i * 4 + 3]);
		}
	}

	private static int[] ellipse(int left, int top, int right, int bottom) {
		int[] pts = new int[OUTLINE_POINTS * 2];
		double cx = (left + right) / 2.0, cy = (top + bottom) / 2.0;
		double rx = (right - left) / 2.0, ry = (bottom - top) / 2.0;
		for (int i = 0; i < OUTLINE_POINTS; i++) {
			double a = 2 * Math.PI * i / OUTLINE_POINTS;
			pts[i * 2] = (int) Math.round(cx + rx * Math.sin(a));
			pts[i * 2 + 1] = (int) Math.round(cy - ry * Math.cos(a));
		}
		return pts;
	}

	/**
	 * Copies face index's outline into outlinePoints and its point count into outlinePointNum[0];
	 * an unknown face gives a count of 0. facefeature is not filled.
	 */
	public synchronized void getOutLine(int index, float[] facefeature, int[] outlinePointNum, int[] outlinePoints) {
		if (index < 0 || index >= mOutLines.length || mOutLines[index] == null) {
			outlinePointNum[0] = 0;
			return;
		}
		int[] pts = mOutLines[index];
		System.arraycopy(pts, 0, outlinePoints, 0, Math.min(pts.length, outlinePoints.length));
		outlinePointNum[0] = pts.length / 2;
	}

	/**
	 * Replaces face index's outline with the first outlinePointNum values of outlinePoints (callers
	 * pass the array's length).
	 */
	public synchronized void setOutLine(int index, int outlinePointNum, int[] outlinePoints) {
		if (index < 0 || index >= MAX_FACES) {
			return;
		}
		if (index >= mOutLines.length) {
			int[][] outLines = new int[index + 1][];
			System.arraycopy(mOutLines, 0, outLines, 0, mOutLines.length);
			mOutLines = outLines;
		}
		int[] pts = new int[Math.min(outlinePointNum, outlinePoints.length)];
		System.arraycopy(outlinePoints, 0, pts, 0, pts.length);
		mOutLines[index] = pts;
	}

	public synchronized void loadModel(String model, String templateDir) {
		mModel = model;
		mTemplateDir = templateDir;
		FlawlessFaceLib.LoadModel(model, templateDir);
	}

	public String getModel() {
		return mModel;
	}

	/**
	 * Processes bmp in place with model on a new thread, then calls listener on that thread.
	 */
	public void process(final Bitmap bmp, final int faceIndex, final String model, final Engine.OnProcessListener listener) {
		new Thread() {
			@Override
			public void run() {
				process(bmp, faceIndex, model);
				if (listener != null) {
					listener.onProcessComplete(bmp);
				}
			}
		}.start();
	}

	/**
	 * Processes bmp in place with model and the template dir of the last loadModel.
	 */
	public synchronized void process(Bitmap bmp, int faceIndex, String model) {
		loadModel(model, mTemplateDir);
		FlawlessFaceLib.Process(bmp, faceIndex, null);
	}
}
