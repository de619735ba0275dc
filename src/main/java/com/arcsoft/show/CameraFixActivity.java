/*
 * Lets the user calibrate front-camera orientation in two stages and saves each answer to Config.
 * First the live preview is turned in 90-degree steps until the user confirms it is upright, which
 * stores the preview offset and takes a picture. Then the mirrored, rotated still is turned the
 * same way until confirmed, which stores the capture offset and finishes shortly after. The two
 * answer buttons share one confirm panel, and mbCaptured switches their meaning between the
 * stages. The camera is opened in onCreate, released in onPause and reopened at the same preview
 * size in onResume, and preview starts once the surface reports a size.
 */
package com.arcsoft.show;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.camera.engine.def.MParametersHelp;
import com.arcsoft.camera.engine.def.MSize;
import com.arcsoft.camera.systemmgr.BitmapUtils;
import com.arcsoft.camera.systemmgr.JUtils;
import com.arcsoft.camera.systemmgr.MathUtils;

import java.io.IOException;

@SuppressLint("NewApi")
public class CameraFixActivity extends BaseActivity implements SurfaceHolder.Callback, Handler.Callback, Camera.ShutterCallback, Camera.PictureCallback {
	/**
	 * Sent with a 1500 ms delay after the capture offset is saved, so the success toast is visible
	 * before handleMessage finishes the activity.
	 */
	private static final int MSG_FINISH = 0x01;

	private SurfaceView mPreviewSurface = null;
	private ImageView mReviewImage = null;
	private SurfaceHolder mSurfaceHolder = null;
	private RelativeLayout mConfirmView = null;
	private Bitmap mCapturedBitmap = null;

	private Camera mCamera = null;
	private Dialog mDialog = null;

	/**
	 * Set only by onPause, so onResume reopens the camera after a pause but not on the first
	 * resume, when onCreate has already opened it.
	 */
	private boolean mbPaused = false;
	/**
	 * Becomes true in onPictureTaken; from then on both answer buttons act on the captured still
	 * instead of the preview.
	 */
	private boolean mbCaptured = false;
	/**
	 * Offsets in degrees, loaded from Config and advanced in steps of 90 modulo 360, so they stay
	 * in 0, 90, 180 or 270.
	 */
	private int mPreviewFix = 0;
	private int mCaptureFix = 0;
	private MSize mPreviewSize = null;

	private Handler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(this);

		Point point = getScreenSize();
		mPreviewFix = Config.getInstance().getPreviewFix();
		mCaptureFix = Config.getInstance().getCaptureFix();
		mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
		setDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);

		Camera.Parameters param = mCamera.getParameters();
		MSize[] sizes = MParametersHelp.mapCameraSizeList2MSizeArray(param.getSupportedPreviewSizes());
		sizes = MathUtils.sortMSizeArray(sizes);
		// Asks for a size near the screen with width and height swapped, passing sizes[0] as the
		// default.
		MSize size = MathUtils.getPreferredResolution(sizes, new MSize(point.y, point.x), sizes[0], 1);
		param.setPreviewSize(size.width, size.height);
		mCamera.setParameters(param);
		// Kept so onResume can restore the same preview size the layout below was fitted to.
		mPreviewSize = size;

		setContentView(R.layout.camera_fix);
		mConfirmView = (RelativeLayout) findViewById(R.id.camera_fix_confirm);
		mReviewImage = (ImageView) findViewById(R.id.camera_fix_review);
		mPreviewSurface = (SurfaceView) findViewById(R.id.camera_fix_preview);
		SurfaceHolder holder = mPreviewSurface.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGB_565);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// fit the preview into the screen while keeping its aspect ratio
		float fScaleSize = size.height * 1.f / size.width;
		float fScreenRatio = point.x * 1.f / point.y;
		float fRatioOfRatio = fScaleSize / fScreenRatio;
		int nWidth = 0;
		int nHeight = 0;
		int nLeft = 0;
		int nTop = 0;
		// Preview relatively wider than the screen fits by width. E.g. 640x480 preview (0.75) on
		// 1080x1920: ratio 1.333, so 1080 wide, 1440 high, top margin 240. Equal ratios, within a
		// 1% tolerance, fit by height with a zero left margin.
		if (fRatioOfRatio > 1.01f) {
			nWidth = point.x;
			nHeight = (int) (nWidth / fScaleSize + .5);
			nTop = (point.y - nHeight) / 2;
		} else {
			nHeight = point.y;
			nWidth = (int) (nHeight * fScaleSize + .5);
			nLeft = (point.x - nWidth) / 2;
		}
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(nWidth, nHeight);
		layout.leftMargin = nLeft;
		layout.topMargin = nTop;
		mPreviewSurface.setLayoutParams(layout);

		// The instructions dialog opens first; cancelling it or pressing its back image closes the
		// activity, and only its start button reveals the confirm panel.
		mDialog = new Dialog(this, R.style.dialog);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(R.layout.camera_fix_dialog);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		mDialog.show();

		ImageView back = (ImageView) mDialog.findViewById(R.id.camera_fix_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView start = (TextView) mDialog.findViewById(R.id.camera_fix_start);
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				mConfirmView.setVisibility(View.VISIBLE);
			}
		});

		TextView rightChoose = (TextView) findViewById(R.id.camera_fix_right);
		rightChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preview stage: saves the current preview offset, hides the panel until
				// onPictureTaken shows it again with the capture question.
				if (!mbCaptured) {
					Config.getInstance().setPreviewFix(mPreviewFix);
					mConfirmView.setVisibility(View.GONE);
					mCamera.takePicture(CameraFixActivity.this, null, CameraFixActivity.this);
				} else {
					// Capture stage: saves the capture offset; finishing waits for MSG_FINISH.
					Config.getInstance().setCaptureFix(mCaptureFix);
					mConfirmView.setVisibility(View.GONE);
					Toast.makeText(CameraFixActivity.this, R.string.camera_fix_success, Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
				}
			}
		});
		TextView wrongChoose = (TextView) findViewById(R.id.camera_fix_wrong);
		wrongChoose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mbCaptured) {
					// One step clockwise, wrapping 270 to 0; setDisplayOrientation adds this
					// offset.
					mPreviewFix = (mPreviewFix + 90) % 360;
					// From API 14 the display orientation can change while preview runs; older
					// versions need preview stopped around the call.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						setDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);
					} else {
						mCamera.stopPreview();
						setDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);
						mCamera.startPreview();
					}
				} else {
					mCaptureFix = (mCaptureFix + 90) % 360;
					// Turns the shown still by 90 degrees per press, matching the step added to
					// mCaptureFix.
					mCapturedBitmap = BitmapUtils.bitmapRotate(mCapturedBitmap, 90);
					mReviewImage.setImageBitmap(mCapturedBitmap);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		mbPaused = true;
		// Releases the camera for other apps; the field keeps the released object until onResume
		// opens a new one.
		mCamera.release();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mbPaused) {
			mbPaused = false;
			mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			setDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);
			// A reopened camera starts at its default size; the layout was fitted to mPreviewSize.
			Camera.Parameters param = mCamera.getParameters();
			param.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			mCamera.setParameters(param);
			// Only attaches if the surface is still held; otherwise surfaceChanged attaches it and
			// starts preview again.
			setPreviewDisplay();
			mCamera.startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null) {
			return;
		}

		mSurfaceHolder = holder;
		setPreviewDisplay();
		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so setPreviewDisplay skips a destroyed surface.
		mSurfaceHolder = null;
	}

	/**
	 * For the front camera the sensor orientation plus display rotation is negated to undo
	 * mirroring, then the user offset is added. E.g. orientation 270, rotation 0, offset 90: 270,
	 * then 90, then 180.
	 */
	private void setDisplayOrientation(int cameraId) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = JUtils.getDisplayRotation(this);
		int degrees = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			degrees = (info.orientation + rotation) % 360;
			degrees = (360 - degrees) % 360; // compensate the mirror
			degrees = (mPreviewFix + degrees) % 360;
		} else {
			degrees = (info.orientation - rotation + 360) % 360;
		}
		mCamera.setDisplayOrientation(degrees);
	}

	private void setPreviewDisplay() {
		if (mSurfaceHolder != null) {
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				// The failure is only printed; the caller still starts preview.
				e.printStackTrace();
			}
		}
	}

	private Point getScreenSize() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point point = new Point();
		// Display.getSize exists from API 13; earlier versions read the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(point);
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}

		return point;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FINISH:
			finish();
			break;

		default:
			break;
		}

		return false;
	}

	@Override
	public void onShutter() {

	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Decodes the JPEG, flips it left to right, then rotates it by (offset + 270) % 360, e.g.
		// offset 0 gives 270 and offset 90 gives 0. Preview is stopped after takePicture, so the
		// still shown here covers it.
		mbCaptured = true;
		mCapturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// mirror image(Left-right exchange)
		mCapturedBitmap = BitmapUtils.bitmapFlip(mCapturedBitmap, false, true);
		mCapturedBitmap = BitmapUtils.bitmapRotate(mCapturedBitmap, (mCaptureFix + 270) % 360);
		mReviewImage.setImageBitmap(mCapturedBitmap);
		mReviewImage.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.camera_fix_question)).setText(R.string.capture_fix_question);
		mConfirmView.setVisibility(View.VISIBLE);
	}
}
