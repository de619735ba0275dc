package com.arcsoft.camera365;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arcsoft.camera.configmgr.ConfigMgr;
import com.arcsoft.camera.engine.def.MParametersHelp;
import com.arcsoft.camera.engine.def.MSize;
import com.arcsoft.camera.systemmgr.BitmapUtils;
import com.arcsoft.camera.systemmgr.IBase;
import com.arcsoft.camera.systemmgr.JUtils;
import com.arcsoft.camera.systemmgr.MathUtils;
import com.arcsoft.camera.systemmgr.ScaleUtils;
import com.arcsoft.camera.systemmgr.ToastMgr;
import com.arcsoft.camera.systemmgr.UiCmdListener;
import com.arcsoft.camera.ui.PreviewTopBar;
import com.arcsoft.camera.ui.SwitchAnimation;
import com.arcsoft.camera.ui.UIGlobalDef;
import com.arcsoft.show.Common;
import com.arcsoft.show.FaceBeautifyActivity;
import com.arcsoft.show.Utils;
import com.arcsoft.show.photopicker.PhotoPickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The camera screen: the preview (front camera first, turned by preview_fix as CameraFixActivity
 * turns it), PreviewTopBar (flash, touch shot, front/back), SwitchAnimation's two panels over the
 * preview, and the album, shutter and close buttons. A picture is saved to Common.SRC_CACHE_FILE
 * (and, with need_auto_save, to the album) and handed to FaceBeautifyActivity. Started by
 * StartActivity and FragmentWeekly with need_auto_save, preview_fix, capture_fix and
 * is_from_selfshow.
 */
public class ArcCamera extends BaseActivity implements SurfaceHolder.Callback, Camera.ShutterCallback,
		Camera.PictureCallback, UiCmdListener, IBase {
	public static final int ID_BTN_ALBUM = 0x40000005;
	public static final int ID_BTN_SHUTTER = 0x40000006;
	public static final int ID_BTN_CLOSE = 0x40000007;
	public static final int ID_PREVIEW = 0x40000008;

	/** Indexed by the flash config value: 0 auto, 1 off, 2 on. */
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_AUTO,
			Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON };

	private Camera mCamera = null;
	private int mCameraId = 0;
	private int mPreviewFix = 0;
	private int mCaptureFix = 0;
	private boolean mIsFromSelfshow = false;
	private boolean mSwitchPending = false;
	private boolean mCapturing = false;

	private SurfaceView mPreview = null;
	private SurfaceHolder mSurfaceHolder = null;
	private PreviewTopBar mTopBar = null;
	private SwitchAnimation mSwitchAnimation = null;
	private ConfigMgr mConfigMgr = new ConfigMgr();
	private ToastMgr mToastMgr = new ToastMgr();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreviewFix = getIntent().getIntExtra(Common.EXTRA_PREVIEW_FIX, 0);
		mCaptureFix = getIntent().getIntExtra(Common.EXTRA_CAPTURE_FIX, 0);
		mIsFromSelfshow = getIntent().getBooleanExtra(Common.EXTRA_IS_FROM_SELFSHOW, false);
		UIGlobalDef.APP_SCREEN_SIZE = UIGlobalDef.getPortraitScreenSize(getResources().getDisplayMetrics());
		mCameraId = Math.max(0, Utils.findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));

		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundColor(Color.BLACK);
		mPreview = new SurfaceView(this);
		mPreview.setId(ID_PREVIEW);
		mPreview.getHolder().addCallback(this);
		mPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With touch shot on (config value 2), a tap on the preview takes the picture.
				if (((Integer) mConfigMgr.getConfig(ConfigMgr.CONFIG_TOUCH_SHOT).value).intValue() == 2) {
					capture();
				}
			}
		});
		root.addView(mPreview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		mSwitchAnimation = new SwitchAnimation(this, this);
		mSwitchAnimation.setImageResource(R.drawable.launch_camera_top, R.drawable.launch_camera_bottom);
		root.addView(mSwitchAnimation, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		mTopBar = new PreviewTopBar(this, mConfigMgr, mToastMgr);
		mTopBar.setListener(this);
		mTopBar.showSwitchSensorButton(Camera.getNumberOfCameras() > 1);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = ScaleUtils.scale(10);
		root.addView(mTopBar, param);

		RelativeLayout bottomBar = new RelativeLayout(this);
		addButton(bottomBar, ID_BTN_ALBUM, R.drawable.btn_album, 120, RelativeLayout.ALIGN_PARENT_LEFT);
		addButton(bottomBar, ID_BTN_SHUTTER, R.drawable.btn_camera, 160, RelativeLayout.CENTER_HORIZONTAL);
		addButton(bottomBar, ID_BTN_CLOSE, R.drawable.btn_close, 100, RelativeLayout.ALIGN_PARENT_RIGHT);
		param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScaleUtils.scale(220));
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(bottomBar, param);
		setContentView(root);
	}

	private void addButton(RelativeLayout bar, int id, int background, int size, int rule) {
		ImageView button = new ImageView(this);
		button.setId(id);
		button.setBackgroundResource(background);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButton(v.getId());
			}
		});
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(size), ScaleUtils.scale(size));
		param.addRule(rule);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		param.leftMargin = ScaleUtils.scale(40);
		param.rightMargin = ScaleUtils.scale(40);
		bar.addView(button, param);
	}

	private void onButton(int id) {
		switch (id) {
		case ID_BTN_ALBUM:
			Intent intent = new Intent(this, PhotoPickerActivity.class);
			intent.putExtra(Common.EXTRA_IS_FROM_CAMERA, true);
			intent.putExtra(Common.EXTRA_IS_FROM_SELFSHOW, mIsFromSelfshow);
			startActivityForResult(intent, Common.REQUEST_SELECT_PHOTO);
			break;
		case ID_BTN_SHUTTER:
			capture();
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	/**
	 * Results 513 (home) and 515 (self show) from the beautify and album screens go on to this
	 * screen's caller; 514 (back to the camera) and the rest keep the camera open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Common.RESULT_BACK_TO_HOME || resultCode == Common.RESULT_BACK_TO_SELFSHOW) {
			setResult(resultCode);
			finish();
		}
	}

	private void openCamera() {
		// A picture asked of a camera released since (onPause) never comes back.
		mCapturing = false;
		mCamera = Camera.open(mCameraId);
		setDisplayOrientation();
		Camera.Parameters param = mCamera.getParameters();
		MSize[] sizes = MathUtils.sortMSizeArray(MParametersHelp.mapCameraSizeList2MSizeArray(param.getSupportedPreviewSizes()));
		MSize screen = UIGlobalDef.APP_SCREEN_SIZE;
		// Camera sizes are landscape, so the target is the screen turned.
		MSize size = MathUtils.getPreferredResolution(sizes, new MSize(screen.height, screen.width), sizes[0], 1);
		param.setPreviewSize(size.width, size.height);
		mCamera.setParameters(param);
		// The preview, upright, is size.height wide and size.width high: fit it in the screen.
		float scale = Math.min(screen.width * 1.f / size.height, screen.height * 1.f / size.width);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams((int) (size.height * scale + .5),
				(int) (size.width * scale + .5));
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPreview.setLayoutParams(layout);

		List<String> flashModes = param.getSupportedFlashModes();
		mTopBar.showFlashButton(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON));
		startPreview();
		mSwitchAnimation.showOpenAnim();
	}

	/**
	 * The same turn as CameraFixActivity's, so a stored preview_fix means the same here.
	 */
	private void setDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int rotation = JUtils.getDisplayRotation(this);
		int degrees;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			degrees = (info.orientation + rotation) % 360;
			degrees = (360 - degrees) % 360; // compensate the mirror
			degrees = (mPreviewFix + degrees) % 360;
		} else {
			degrees = (info.orientation - rotation + 360) % 360;
		}
		mCamera.setDisplayOrientation(degrees);
	}

	private void startPreview() {
		if (mCamera == null || mSurfaceHolder == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
	}

	/**
	 * Takes the picture with the flash set in the top bar, when the camera has that mode.
	 */
	private void capture() {
		if (mCamera == null || mCapturing) {
			return;
		}
		mCapturing = true;
		Camera.Parameters param = mCamera.getParameters();
		List<String> flashModes = param.getSupportedFlashModes();
		String mode = FLASH_MODES[((Integer) mConfigMgr.getConfig(ConfigMgr.CONFIG_FLASH).value).intValue()];
		if (flashModes != null && flashModes.contains(mode)) {
			param.setFlashMode(mode);
			mCamera.setParameters(param);
		}
		mCamera.takePicture(this, null, this);
	}

	@Override
	public void onShutter() {
	}

	/**
	 * A front picture is mirrored, then turned by (capture_fix + 270) % 360, exactly as
	 * CameraFixActivity shows it; a back picture is turned by the sensor's orientation.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		mCapturing = false;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null) {
			startPreview();
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			bmp = BitmapUtils.bitmapFlip(bmp, false, true);
			bmp = BitmapUtils.bitmapRotate(bmp, (mCaptureFix + 270) % 360);
		} else {
			bmp = BitmapUtils.bitmapRotate(bmp, info.orientation);
		}

		if (!save(bmp, new File(Common.SRC_CACHE_FILE))) {
			mToastMgr.showQuickMessage(this, R.string.ids_common_sdcard_not_ready, Toast.LENGTH_SHORT, true);
			startPreview();
			return;
		}
		// With "Save photos automatically" on, the shot also goes to the album folder that the share
		// screen saves to, and the media scanner is asked to index it, as the share screen asks.
		if (getIntent().getBooleanExtra(Common.EXTRA_NEED_AUTO_SAVE, false)) {
			String name = new SimpleDateFormat("'SHOW'_yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
			File album = new File(Common.getSaveDir(this), name);
			if (save(bmp, album)) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + album.getPath())));
			}
		}

		Intent intent = new Intent(this, FaceBeautifyActivity.class);
		intent.putExtra(Common.EXTRA_FILE_NAME, Common.SRC_CACHE_FILE);
		intent.putExtra(Common.EXTRA_SOURCE, Common.SOURCE_CAPTURE);
		intent.putExtra(Common.EXTRA_IS_FROM_SELFSHOW, mIsFromSelfshow);
		startActivityForResult(intent, Common.REQUEST_BEAUTIFY);
	}

	private static boolean save(Bitmap bmp, File file) {
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null) {
			return;
		}
		mSurfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
	}

	/**
	 * The front/back button first closes the panels over the preview; the camera is switched once
	 * they are closed (onNotify), and they open again on the other camera's preview.
	 */
	@Override
	public void onUiCmd(int cmd, Object arg) {
		switch (cmd) {
		case CMD_CLOSE_PANELS:
			mTopBar.closeFlash();
			mSwitchAnimation.showCloseAnim();
			break;
		case CMD_SWITCH_SENSOR:
			mSwitchPending = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onNotify(int msg, Object arg) {
		if (!mSwitchPending) {
			return;
		}
		if (msg == MSG_PANELS_CLOSED) {
			mSwitchPending = false;
			if (mCamera != null) {
				mCamera.release();
			}
			mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
			openCamera();
		} else if (msg == MSG_PANELS_OPENED) {
			// The tap came while the panels were still opening: close them now.
			mSwitchAnimation.showCloseAnim();
		}
	}
}
