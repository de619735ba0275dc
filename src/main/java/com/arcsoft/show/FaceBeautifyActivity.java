/*
 * Shows a photo with a beautify effect at one of three levels and lets the user compare it with
 * the original or pass it on to sharing. onCreate wires the controls and starts an async image
 * load; its listener stores the source bitmap, runs face detection and applies the normal level.
 * Each level result is saved as a PNG cache file, so returning to a level decodes that file
 * instead of reprocessing. Processing runs in a background task that applies a style plus soft
 * focus when one face was found, or a plain skin-soft filter otherwise. The shared mFaceBitmap
 * holds the current result shown in mFaceView.
 */
package com.arcsoft.show;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.show.engine.Engine;
import com.arcsoft.show.engine.SkinSoft;
import com.arcsoft.show.engine.Style;
import com.arcsoft.show.view.ComplexGestureDetector;
import com.arcsoft.show.view.FaceBeautifyAdjustBar;
import com.arcsoft.show.view.FaceView;
import com.arcsoft.show.view.MyGestureDetector;
import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FaceBeautifyActivity extends BaseActivity implements FaceBeautifyAdjustBar.AdjustBarListener {

	private FaceView mFaceView;
	private Bitmap mFaceBitmap = null;
	private Bitmap mSrcBitmap = null;
	/**
	 * Passed to the share screen as "need_auto_save". Any level change sets it to true, and
	 * launching the share screen clears it.
	 */
	private boolean mNeedAutoSave = true;
	/**
	 * Chooses the processing path in FaceBeauitfyTask: the face style when detection found one
	 * face, otherwise skin softening of the whole image.
	 */
	private boolean mHasFace = false;
	/**
	 * Current level (0 to 2), used for analytics when OK is pressed; also the index into the
	 * per-level arrays below.
	 */
	private int mBeautifyLevel = 1;
	private Dialog mLoadingDialog;
	private ImageLoader mLoader;
	/**
	 * Outline points filled by the engine as x,y pairs: 190 ints hold 95 points.
	 */
	private int[] mKeyPoint = null;

	private static final int BEAUTIFY_LEVEL_WEAK = 0;
	private static final int BEAUTIFY_LEVEL_NORMAL = 1;
	private static final int BEAUTIFY_LEVEL_STRONG = 2;

	private static final int FOCUS_ALPHA = 100;
	private static final int FOCUS_BLUR = 3;
	/**
	 * The arrays in this block are each indexed by level 0 (weak), 1 (normal) or 2 (strong).
	 */
	private static final int[] BEAUTIFY_STYLE = { R.raw.p_low, R.raw.p_mid, R.raw.p_high };
	private static final double[] SKIN_SIGMA_R = { 2, 3, 3 };
	private static final double[] SKIN_SIGMA_D = { 2, 3, 3 };
	private static final double[] SKIN_SIGMA_SR = { 1, 1.5, 1.5 };
	private static final double[] SKIN_SIGMA_SD = { 1, 1.5, 1.5 };
	private static final int[] BRIGHT_ALPHA = { 25, 40, 55 };

	private ComplexGestureDetector mComplexGestureDetector;

	static {
		// Runs once when the class is loaded, so the native library is present before any instance
		// processes images.
		System.loadLibrary("skinsoft");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.face_beautify);

		// Delete level caches left from an earlier image, otherwise loadCache would show another
		// photo's result.
		clearCache();

		// "source" only selects which analytics event is logged; other values log nothing.
		int source = getIntent().getIntExtra("source", 0);
		if (source == Common.SOURCE_ALBUM) {
			FlurryAgent.logEvent("FromAlbum_C_V2.0");
		} else if (source == Common.SOURCE_CAPTURE) {
			FlurryAgent.logEvent("FromCamera_C_V2.0");
		}

		FaceBeautifyAdjustBar adjustBar = (FaceBeautifyAdjustBar) findViewById(R.id.face_beatify_bar);
		adjustBar.setContentDescription("adjustBar");
		adjustBar.initAdjustBar();
		adjustBar.setListener(this);
		View cancel = findViewById(R.id.fb_btn_cancel);
		cancel.setContentDescription("cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		View ok = findViewById(R.id.fb_btn_ok);
		ok.setContentDescription("ok");
		ok.setOnClickListener(new View.OnClickListener() {
			// Point numbers inside mKeyPoint; point n occupies elements 2n and 2n+1, e.g. 3 maps
			// to elements 6 and 7.
			public int[] KEY_POINT_INDEX = { 3, 15, 39, 42, 45, 48, 51, 54, 57, 60, 67, 70, 75, 78, 81, 84, 89, 93 };

			private Point[] getKeyPoint() {
				Point[] ret = new Point[KEY_POINT_INDEX.length];

				for (int i = 0; i < KEY_POINT_INDEX.length; i++) {
					ret[i] = new Point(mKeyPoint[KEY_POINT_INDEX[i] * 2], mKeyPoint[KEY_POINT_INDEX[i] * 2 + 1]);
				}

				return ret;
			}

			private void setKeyPoint(Point[] p) {
				for (int i = 0; i < KEY_POINT_INDEX.length; i++) {
					mKeyPoint[KEY_POINT_INDEX[i] * 2] = p[i].x;
					mKeyPoint[KEY_POINT_INDEX[i] * 2 + 1] = p[i].y;
				}
			}

			@Override
			public void onClick(View v) {
				// Does nothing until a beautified bitmap exists.
				if (mFaceBitmap != null) {
					switch (mBeautifyLevel) {
						case BEAUTIFY_LEVEL_WEAK:
							FlurryAgent.logEvent("Level_weak_V2.0");
							break;
						case BEAUTIFY_LEVEL_NORMAL:
							FlurryAgent.logEvent("Level_middle_V2.0");
							break;
						case BEAUTIFY_LEVEL_STRONG:
							FlurryAgent.logEvent("Level_strong_V2.0");
							break;
						default:
							break;
					}
					((MyApplication) getApplication()).setTempCache(mFaceBitmap);
					Intent intent = new Intent(FaceBeautifyActivity.this, ShareActivity.class);
					setKeyPoint(getKeyPoint());
					intent.putExtra("points", mKeyPoint);
					intent.putExtra("show_actions", true);
					intent.putExtra("need_auto_save", mNeedAutoSave);
					intent.putExtra("filename", getIntent().getStringExtra("filename"));
					intent.putExtra("is_from_selfshow", getIntent().getBooleanExtra("is_from_selfshow", false));
					FaceBeautifyActivity.this.startActivityForResult(intent, Common.REQUEST_SHARE);
					// Later presses of OK do not ask for auto-save again until the level changes.
					mNeedAutoSave = false;
				}
			}
		});
		mFaceView = (FaceView) findViewById(R.id.detect_face_view);
		mFaceView.setContentDescription("mFaceView");
		MyGestureDetector myGestureDetector = new MyGestureDetector(mFaceView);
		mComplexGestureDetector = new ComplexGestureDetector(this, myGestureDetector);
		mFaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Always returns true, so the detector receives every event of a gesture, not just
				// the first.
				mComplexGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		TextView compare = (TextView) findViewById(R.id.btn_contrast);
		compare.setContentDescription("compare");
		compare.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// While pressed, the original is shown; releasing restores the beautified
					// bitmap.
					case MotionEvent.ACTION_DOWN:
						v.setSelected(true);
						v.invalidate();
						mFaceView.setFaceBitmap(mSrcBitmap);
						break;
					case MotionEvent.ACTION_UP:
						v.setSelected(false);
						v.invalidate();
						mFaceView.setFaceBitmap(mFaceBitmap);
						break;
					default:
						break;
				}
				return true;
			}
		});

		// The dialog is hidden by the load listener; cancelling it finishes the activity.
		showLoadingDialog(R.string.loading);
		loadImage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Navigation result codes are passed up the chain and this screen finishes. Face detection
		// then reruns on the current source bitmap.
		if (resultCode == Common.RESULT_BACK_TO_HOME) {
			setResult(Common.RESULT_BACK_TO_HOME);
			finish();
		}
		if (resultCode == Common.RESULT_BACK_TO_CAREMA) {
			setResult(Common.RESULT_BACK_TO_CAREMA);
			finish();
		}
		if (resultCode == Common.RESULT_BACK_TO_SELFSHOW) {
			setResult(Common.RESULT_BACK_TO_SELFSHOW);
			finish();
		}
		faceDetect();
	}

	private void loadImage() {
		ImageLoader.ImageLoaderListener listener = new ImageLoader.ImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap) {
				// Called when loading ends. On failure it shows a tip and finishes. Either way the
				// loader reference is dropped.
				hideLoadingDialog();
				if (bitmap != null) {
					mSrcBitmap = bitmap;
					mFaceView.setFaceBitmap(mSrcBitmap);
					mFaceView.setVisibility(View.VISIBLE);

					// Must run before doFaceBeauitfy, because the task reads mHasFace and may work
					// on a rotated mSrcBitmap.
					mHasFace = faceDetect();
					doFaceBeauitfy(BEAUTIFY_LEVEL_NORMAL);
				} else {
					Utils.showTipInfo(FaceBeautifyActivity.this, getString(R.string.face_detect_open_failed));
					finish();
				}
				mLoader = null;
			}
		};
		mLoader = new ImageLoader(getApplicationContext());
		String filename = getIntent().getStringExtra("filename");
		mFaceView.setContentDescription(filename);
		mLoader.load(filename, listener);
	}

	@Override
	public void onAdjustLeft() {
		// Each adjust callback marks the result as unsaved, records the level and shows that
		// level.
		mNeedAutoSave = true;
		mBeautifyLevel = BEAUTIFY_LEVEL_WEAK;
		doFaceBeauitfy(BEAUTIFY_LEVEL_WEAK);
	}

	@Override
	public void onAdjustCenter() {
		mNeedAutoSave = true;
		mBeautifyLevel = BEAUTIFY_LEVEL_NORMAL;
		doFaceBeauitfy(BEAUTIFY_LEVEL_NORMAL);
	}

	@Override
	public void onAdjustRight() {
		mNeedAutoSave = true;
		mBeautifyLevel = BEAUTIFY_LEVEL_STRONG;
		doFaceBeauitfy(BEAUTIFY_LEVEL_STRONG);
	}

	/**
	 * A cache hit displays at once; a miss starts background processing, which also writes the
	 * cache.
	 */
	private void doFaceBeauitfy(int level) {
		if (loadCache(level)) {
			mFaceView.setFaceBitmap(mFaceBitmap);
		} else {
			new FaceBeauitfyTask().execute(level);
		}
	}

	/**
	 * Returns true only when the engine reports exactly one face. If that face has orientation 2
	 * or 3, the source is rotated 90 or 270 degrees and detection repeats, failing unless one face
	 * is found again. The output arrays have room for 8 faces, e.g. FaceRect holds 8 rectangles of
	 * 4 ints. On success the outline points are read into mKeyPoint and written back to the
	 * engine. mKeyPoint is replaced by a fresh array on every call with a source bitmap.
	 */
	private boolean faceDetect() {
		boolean ret = false;
		if (mSrcBitmap != null) {
			int[] FaceNum = new int[1];
			int[] FaceOrient = new int[8];
			int[] FaceRect = new int[8 * 4];
			int[] OutPointNum = new int[1];
			// Face detect
			mKeyPoint = new int[190];
			Engine.getInstance().loadImage(mSrcBitmap, FaceNum, FaceOrient, FaceRect);
			if (FaceNum[0] == 1) {
				if (FaceOrient[0] == 2 || FaceOrient[0] == 3) {
					mSrcBitmap = rotateBitmap(mSrcBitmap, FaceOrient[0], true);
					mFaceView.resetFaceBitmap(mSrcBitmap);

					FaceNum[0] = 0;
					FaceOrient[0] = 0;

					Engine.getInstance().loadImage(mSrcBitmap, FaceNum, FaceOrient, FaceRect);
					if (FaceNum[0] != 1) {
						return false;
					}
				}
				Engine.getInstance().setOnline(false);
				Engine.getInstance().getOutLine(0, null, OutPointNum, mKeyPoint);
				Engine.getInstance().setOutLine(0, mKeyPoint.length, mKeyPoint);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Rotates the bitmap about its centre into a canvas sized to the rotated bounding box. The
	 * four corners are mapped through the rotation to find that box. The source is then shifted so
	 * its centre lands on the new centre, and rotated there. Example: 400x300 at 90 degrees gives
	 * a 300x400 canvas and a shift of (-50, 50), so centre (200,150) moves to (150,200). Unlisted
	 * orient values give 0 degrees. Any exception returns null. With bRecycle the source is
	 * recycled, so callers must use only the result.
	 */
	private Bitmap rotateBitmap(Bitmap src, int orient, boolean bRecycle) {
		Bitmap dst = null;

		try {
			float degrees = 0;
			Matrix matrix = new Matrix();
			matrix.reset();

			if (orient == 3) {
				degrees = 270;
			}
			else if (orient==2) {
				degrees = 90;
			} 
			else if (orient == 5) {
			degrees = 30;
			}
			else if (orient == 6) {
			degrees = 60;
			}
			else if (orient == 7) {
			degrees = 120;
			} 
			else if (orient == 10) {
			degrees = 240;
			}
			else if (orient == 11) {
			degrees = 300;
			} 
			else if (orient == 12) {
			degrees = 330;
			}
			float[] srctmp = { 0, 0, src.getWidth(), src.getHeight(), 0,
					src.getHeight(), src.getWidth(), 0 };
			matrix.postRotate(degrees, src.getWidth() / 2, src.getHeight() / 2);
			matrix.mapPoints(srctmp);
			float maxx = Math.max(srctmp[0], Math.max(srctmp[2],
					Math.max(srctmp[4], srctmp[6])));
			float minx = Math.min(srctmp[0], Math.min(srctmp[2],
					Math.min(srctmp[4], srctmp[6])));
			int neww = (int) (maxx - minx);
			float maxy = Math.max(srctmp[1], Math.max(srctmp[3],
					Math.max(srctmp[5], srctmp[7])));
			float miny = Math.min(srctmp[1], Math.min(srctmp[3],
					Math.min(srctmp[5], srctmp[7])));
			int newh = (int) (maxy - miny);
			matrix.reset();
			matrix.setTranslate(-(src.getWidth() - neww) / 2,
					-(src.getHeight() - newh) / 2);
			matrix.postRotate(degrees, neww / 2, newh / 2);

			dst = Bitmap.createBitmap(neww, newh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);
			canvas.drawBitmap(src, matrix, new Paint());
			if (bRecycle) {
				src.recycle();
				src = null;
				System.gc();
			}
		} catch (Exception e) {
			dst = null;
		}
		return dst;

	}

	private void showLoadingDialog(int res) {
		// Creates a dialog only if none is showing, so a second call keeps the existing one.
		if (mLoadingDialog == null) {
			mLoadingDialog = ProgressDialog.show(this, null, getResources().getString(res), true, true);
			mLoadingDialog.setCanceledOnTouchOutside(false);
			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	private void hideLoadingDialog() {
		// A failure in dismiss is logged and ignored; the field is cleared so the next show
		// creates a new dialog.
		if (mLoadingDialog != null) {
			try {
				mLoadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mLoadingDialog = null;
		}
	}

	/**
	 * params[0] is the level 0 to 2. doInBackground runs on a worker thread and writes
	 * mFaceBitmap. onPostExecute runs on the UI thread to display it and hide the dialog.
	 */
	private class FaceBeauitfyTask extends AsyncTask<Integer, Object, Integer> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog(R.string.processing);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Work on a mutable copy, so mSrcBitmap stays untouched for comparison and for other
			// levels.
			mFaceBitmap = mSrcBitmap.copy(Bitmap.Config.ARGB_8888, true);

			if (mHasFace) {
				Style bs = new Style(0, 0, BEAUTIFY_STYLE[params[0]], false);
				bs.load(FaceBeautifyActivity.this);
				Engine.getInstance().syncProcess(mFaceBitmap, 0, bs);
				SkinSoft.Soft_Focus(mFaceBitmap, BRIGHT_ALPHA[params[0]], FOCUS_BLUR, FOCUS_ALPHA);
			} else {
				SkinSoft.Skin_Soft(mFaceBitmap, SKIN_SIGMA_R[params[0]], SKIN_SIGMA_D[params[0]], SKIN_SIGMA_SR[params[0]], SKIN_SIGMA_SD[params[0]], BRIGHT_ALPHA[params[0]]);
			}

			// Saved so that selecting this level again is served by loadCache.
			saveCache(params[0]);

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mFaceView.setFaceBitmap(mFaceBitmap);
			hideLoadingDialog();
		}
	}

	private void clearCache() {
		File file = new File(Common.CACHE_BEAUTIFY_WEAK);
		if (file.exists()) {
			file.delete();
		}
		file = new File(Common.CACHE_BEAUTIFY_NORMAL);
		if (file.exists()) {
			file.delete();
		}
		file = new File(Common.CACHE_BEAUTIFY_STRONG);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Writes the current result as PNG; the 100 quality value has no effect for lossless PNG. Any
	 * I/O error is printed and the cache is simply left without this level.
	 */
	private void saveCache(int level) {
		try {
			String filename = null;
			switch (level) {
				case BEAUTIFY_LEVEL_WEAK:
					filename = Common.CACHE_BEAUTIFY_WEAK;
					break;
				case BEAUTIFY_LEVEL_NORMAL:
					filename = Common.CACHE_BEAUTIFY_NORMAL;
					break;
				case BEAUTIFY_LEVEL_STRONG:
					filename = Common.CACHE_BEAUTIFY_STRONG;
					break;
				default:
					break;
			}
			File file = new File(filename);
			if (!file.exists()) {
				file.createNewFile();
			}
			BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(file));
			try {
				mFaceBitmap.compress(Bitmap.CompressFormat.PNG, 100, buf);
				buf.flush();
			} finally {
				buf.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decodes the level's cache file as ARGB_8888 into mFaceBitmap. A missing file makes
	 * decodeFile return null, so this returns false and processing runs instead.
	 */
	private boolean loadCache(int level) {
		String filename = null;
		switch (level) {
			case BEAUTIFY_LEVEL_WEAK:
				filename = Common.CACHE_BEAUTIFY_WEAK;
				break;
			case BEAUTIFY_LEVEL_NORMAL:
				filename = Common.CACHE_BEAUTIFY_NORMAL;
				break;
			case BEAUTIFY_LEVEL_STRONG:
				filename = Common.CACHE_BEAUTIFY_STRONG;
				break;
			default:
				break;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mFaceBitmap = BitmapFactory.decodeFile(filename, options);
		return mFaceBitmap != null;
	}
}
