package com.arcsoft.show;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.arcsoft.show.engine.Engine;
import com.arcsoft.show.engine.Style;
import com.arcsoft.show.view.FaceView;
import com.arcsoft.show.view.MakeupFlashButton;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The makeup room (layout main). Opened by PhotoGalleryActivity for a sample with is_sample,
 * source and sample_id (the sample's drawable, its outline in the raw file of the same name), and
 * by DetectActivity with the photo in MyApplication and its outline points. It applies the
 * current style on opening and a random one with the makeup flash button; undo and redo step
 * through the results, the photo as it came first. OK hands the shown result to ShareActivity.
 */
public class MainActivity extends BaseActivity {

	private FaceView mFaceView;
	private MakeupFlashButton mFlashButton;
	private View mUndo;
	private View mRedo;
	private Bitmap mSrcBitmap;
	private int[] mKeyPoint;
	/** the photo, then each applied style's result, with its style (null for the photo) */
	private final ArrayList<Bitmap> mResults = new ArrayList<Bitmap>();
	private final ArrayList<Style> mStyles = new ArrayList<Style>();
	private int mStep = -1;
	private boolean mBusy;
	private boolean mNeedAutoSave = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mFaceView = (FaceView) findViewById(R.id.workspace);
		mFlashButton = (MakeupFlashButton) findViewById(R.id.btn_makeup_flash);
		mUndo = findViewById(R.id.submit_bar_undo);
		mRedo = findViewById(R.id.submit_bar_redo);
		findViewById(R.id.submit_bar_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStep > 0) {
					showStep(mStep - 1);
				}
			}
		});
		mRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStep < mResults.size() - 1) {
					showStep(mStep + 1);
				}
			}
		});
		findViewById(R.id.submit_bar_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		mFlashButton.setOnClickMakeUpflash(new MakeupFlashButton.onClickMakeUpflashListener() {
			@Override
			public boolean onClickMakeUpflashListener() {
				return applyStyle(true);
			}
		});

		if (getIntent().getBooleanExtra(Common.EXTRA_IS_SAMPLE, false)) {
			loadSample(getIntent().getIntExtra(Common.EXTRA_SAMPLE_ID, 0));
		} else {
			mSrcBitmap = ((MyApplication) getApplication()).getTempCache();
			((MyApplication) getApplication()).setTempCache(null);
			mKeyPoint = getIntent().getIntArrayExtra(Common.EXTRA_OUTLINE_POINTS);
		}
		if (mSrcBitmap == null || mKeyPoint == null) {
			finish();
			return;
		}
		// Style.syncProcess keeps each standard style's result there.
		new File(Common.STYLE_CACHE_DIR).mkdirs();
		addStep(mSrcBitmap, null);
		applyStyle(false);
	}

	/**
	 * The sample's picture and its outline: the raw file named as the drawable holds 190 values,
	 * each in a 4-byte slot whose first two bytes are its low and high byte.
	 */
	private void loadSample(int sampleId) {
		Resources res = getResources();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = null;
		try {
			mSrcBitmap = BitmapFactory.decodeResource(res, sampleId, opts);
			is = res.openRawResource(res.getIdentifier(res.getResourceEntryName(sampleId), "raw",
					res.getResourcePackageName(sampleId)));
			byte[] b = new byte[760];
			new DataInputStream(is).readFully(b);
			mKeyPoint = new int[190];
			for (int i = 0; i < mKeyPoint.length; i++) {
				mKeyPoint[i] = (b[i * 4 + 1] & 0xFF) << 8 | b[i * 4] & 0xFF;
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			mKeyPoint = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Applies the current style, or a random one, to the photo in the background; ignored while
	 * another is being applied.
	 */
	private boolean applyStyle(boolean random) {
		if (mBusy) {
			return false;
		}
		mBusy = true;
		mFlashButton.rotateStart();
		new StyleTask().execute(random);
		return true;
	}

	private class StyleTask extends AsyncTask<Boolean, Void, Bitmap> {
		private Style mStyle;

		@Override
		protected Bitmap doInBackground(Boolean... random) {
			Engine engine = Engine.getInstance();
			int index = engine.getCurrentStyleIndex();
			if (random[0]) {
				mStyle = engine.getStyleRandom();
			} else if (index < 0) {
				mStyle = engine.getNextStyle();
			} else {
				mStyle = engine.getStyleMgr().getStyleGroup().getStyle(index);
			}
			Bitmap bmp = mSrcBitmap.copy(Bitmap.Config.ARGB_8888, true);
			engine.setOutLine(0, mKeyPoint.length, mKeyPoint);
			engine.syncProcess(bmp, 0, mStyle);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			mBusy = false;
			mFlashButton.rotateStop();
			// A new result replaces those that undo stepped back over.
			while (mResults.size() > mStep + 1) {
				mResults.remove(mResults.size() - 1);
				mStyles.remove(mStyles.size() - 1);
			}
			addStep(bmp, mStyle);
		}
	}

	private void addStep(Bitmap bmp, Style style) {
		mResults.add(bmp);
		mStyles.add(style);
		showStep(mResults.size() - 1);
	}

	private void showStep(int step) {
		mStep = step;
		mFaceView.setFaceBitmap(mResults.get(step));
		mUndo.setEnabled(step > 0);
		mRedo.setEnabled(step < mResults.size() - 1);
		mNeedAutoSave = true;
	}

	/**
	 * Hands the shown result to ShareActivity, as FaceBeautifyActivity does.
	 */
	private void share() {
		Style style = mStyles.get(mStep);
		if (style != null) {
			style.logEvent();
		}
		((MyApplication) getApplication()).setTempCache(mResults.get(mStep));
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra(Common.EXTRA_OUTLINE_POINTS, mKeyPoint);
		intent.putExtra(Common.EXTRA_SHOW_ACTIONS, true);
		intent.putExtra(Common.EXTRA_NEED_AUTO_SAVE, mNeedAutoSave);
		intent.putExtra(Common.EXTRA_FILE_NAME, getIntent().getStringExtra(Common.EXTRA_FILE_NAME));
		intent.putExtra(Common.EXTRA_STYLE_INDEX,
				Engine.getInstance().getStyleMgr().getStyleGroup().getStyles().indexOf(style));
		startActivityForResult(intent, Common.REQUEST_SHARE);
		// Coming back from sharing asks for no second save until the picture changes.
		mNeedAutoSave = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Common.RESULT_BACK_TO_HOME || resultCode == Common.RESULT_BACK_TO_CAREMA
				|| resultCode == Common.RESULT_BACK_TO_SELFSHOW) {
			setResult(resultCode);
			finish();
		}
	}
}
