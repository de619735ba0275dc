package com.arcsoft.show;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.arcsoft.show.engine.Engine;
import com.arcsoft.show.utils.BitmapUtils;
import com.arcsoft.show.view.FaceView;

/**
 * Face detection of a chosen photo before the makeup room (layout facedetect). Opened by
 * PhotoGalleryActivity and ShareActivity with filename, is_from_gallery and source. While the
 * engine looks for a face the scan line runs over the photo; a face opens MainActivity with the
 * photo (through MyApplication) and its outline points, no face (or a photo that can't be read)
 * shows the no-face panel.
 */
public class DetectActivity extends BaseActivity {

	private FaceView mFaceView;
	private View mScanView;
	private View mNoFacePanel;
	private Bitmap mBitmap;
	private int[] mKeyPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facedetect);
		mFaceView = (FaceView) findViewById(R.id.detect_face_view);
		mScanView = findViewById(R.id.detect_face_image_scan);
		mNoFacePanel = findViewById(R.id.detect_face_no_face);
		findViewById(R.id.detect_face_btn_reselect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.detect_face_btn_back_to_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Common.RESULT_BACK_TO_HOME);
				finish();
			}
		});

		TranslateAnimation scan = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1);
		scan.setDuration(1500);
		scan.setRepeatCount(Animation.INFINITE);
		scan.setRepeatMode(Animation.REVERSE);
		mScanView.startAnimation(scan);

		new ImageLoader(getApplicationContext()).load(getIntent().getStringExtra(Common.EXTRA_FILE_NAME),
				new ImageLoader.ImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap) {
						mBitmap = bitmap;
						mFaceView.setFaceBitmap(bitmap);
						new DetectTask().execute();
					}
				});
	}

	/**
	 * Finds a face as FaceBeautifyActivity does: a face turned by 90 or 270 degrees turns the
	 * photo upright and is found again, then the first face's outline is kept for the makeup room.
	 */
	private class DetectTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			if (mBitmap == null) {
				return false;
			}
			int[] faceNum = new int[1];
			int[] faceOrient = new int[8];
			int[] faceRect = new int[8 * 4];
			Engine engine = Engine.getInstance();
			engine.loadImage(mBitmap, faceNum, faceOrient, faceRect);
			if (faceNum[0] == 0) {
				return false;
			}
			if (faceOrient[0] == 2 || faceOrient[0] == 3) {
				mBitmap = BitmapUtils.rotateBitmap(mBitmap, faceOrient[0], true);
				engine.loadImage(mBitmap, faceNum, faceOrient, faceRect);
			}
			mKeyPoint = new int[190];
			engine.setOnline(false);
			engine.getOutLine(0, null, new int[1], mKeyPoint);
			engine.setOutLine(0, mKeyPoint.length, mKeyPoint);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean found) {
			mScanView.clearAnimation();
			mScanView.setVisibility(View.GONE);
			if (!found) {
				mNoFacePanel.setVisibility(View.VISIBLE);
				return;
			}
			mFaceView.resetFaceBitmap(mBitmap);
			((MyApplication) getApplication()).setTempCache(mBitmap);
			Intent intent = new Intent(DetectActivity.this, MainActivity.class);
			intent.putExtra(Common.EXTRA_FILE_NAME, getIntent().getStringExtra(Common.EXTRA_FILE_NAME));
			intent.putExtra(Common.EXTRA_OUTLINE_POINTS, mKeyPoint);
			startActivityForResult(intent, Common.REQUEST_MAKEUP);
		}
	}

	/**
	 * Results 513 and 515 from the makeup room are passed up; coming back in any case closes this
	 * screen, which only leads into the room.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Common.RESULT_BACK_TO_HOME || resultCode == Common.RESULT_BACK_TO_SELFSHOW) {
			setResult(resultCode);
		}
		finish();
	}
}
