/*
 * Shows a grid of photos from the device's media store, or a bundled sample set, and opens a
 * follow-up screen for the photo the user picks. Intent extras set the title, storage location,
 * media types and bucket. onResume registers a media broadcast receiver and calls rebake, which
 * closes any previous image list, builds a new one and hands it with the shared loader to the
 * grid. The grid reports taps, layout and scrolling back through the Listener methods. onPause
 * stops listening and schedules a delayed abort that stops the loader and grid and closes the
 * list, unless onResume removes it first.
 */
package com.arcsoft.show.photopicker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.DetectActivity;
import com.arcsoft.show.FaceBeautifyActivity;
import com.arcsoft.show.MainActivity;
import com.arcsoft.show.R;
import com.arcsoft.show.view.GridViewSpecial;
import com.flurry.android.FlurryAgent;

public class PhotoGalleryActivity extends BaseActivity implements
		GridViewSpecial.Listener{
	/**
	 * Intent extra read in onCreate; allImages maps 0 to EXTERNAL, 1 to PERSON and any other value
	 * to EVENT.
	 */
	public static final String LOCATION_TYPE="location_type";
	private static final String STATE_SCROLL_POSITION = "scroll_position";
	/**
	 * Sentinel for mScrollPosition meaning no position has been recorded; onLayoutComplete then
	 * picks a default scroll based on sort order.
	 */
	private static final float INVALID_POSITION = -1f;
	private Dialog mMediaScanningDialog;
	private GridViewSpecial mGvs;
	/**
	 * Becomes sort code 1 when true and 2 when false in allImages, and also decides whether the
	 * first layout scrolls to the start or the end; nothing in this class assigns it.
	 */
	boolean mSortAscending = false;
	private View mNoImagesView;
	private ImageLoader mLoader;
	public static int mInvalidImagesCount = 0;

	private IImageList mAllImages;
	private static final String TAG = "PhotoGalleryActivity";
	private int mInclusion;
	private TextView mTitleView;
	private TextView mCountView;
	private BroadcastReceiver mReceiver = null;


	private static final int MSG_ABORT_WORKER = 17;
	/**
	 * Handles only MSG_ABORT_WORKER, which onPause posts with a delay and onResume removes.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ABORT_WORKER: {
				abortWorker();
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.photo_gallery);
		mNoImagesView = findViewById(R.id.no_images);

		mGvs = (GridViewSpecial) findViewById(R.id.grid);
		mGvs.setListener(this);

		setupInclusion();
		mTitleView = (TextView) findViewById(R.id.title);
		mCountView = (TextView) findViewById(R.id.count);
		View back = findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				
			}
			
		});
		String subTitle = null;
		Intent intent = getIntent();
		if(intent!=null){
			subTitle=intent.getStringExtra("windowTitle");
		}
		// A missing or empty title, or one equal to the loading string, falls back to the
		// select-photos string.
		if(subTitle!=null&&subTitle.length()>0){
			if(subTitle.equals(getString(R.string.loading))){
				subTitle = getString(R.string.select_photos);
			}
			mSubTitle=subTitle;
		}else{
			mSubTitle = getString(R.string.select_photos);
		}
		if(intent!=null){
			mLocation=intent.getIntExtra(LOCATION_TYPE, 0);
		}
		
		mTitleView.setText(mSubTitle);
		mTitleView.setTextColor(getResources().getColor(R.color.text_main));
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		int titleDimen = (int)getResources().getDimension(R.dimen.photogallery_title_size);
		// Caps the title width so a long title is cut with an ellipsis at the end.
		mTitleView.setMaxWidth(titleDimen);
		mCountView.setText("");

		// One loader is created per activity and handed to the grid again on every rebake.
		mLoader = new ImageLoader(getContentResolver(), mHandler);
	}

	public void onDestroy() {
		// Dismisses the scanning progress dialog so it is not left attached to a destroyed window.
		if (mMediaScanningDialog != null) {
			mMediaScanningDialog.cancel();
			mMediaScanningDialog = null;
		}
		super.onDestroy();
	}

	private boolean mLayoutComplete;
	private boolean mPausing = true;
	private float mScrollPosition = INVALID_POSITION;
	private boolean mConfigurationChanged = false;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Consumed and cleared by the next onLayoutComplete, which then restores the saved scroll
		// position.
		mConfigurationChanged = true;
	}

	/**
	 * Key events are refused while paused or before the grid has completed its first layout.
	 */
	boolean canHandleEvent() {
		return !mPausing && mLayoutComplete;
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!canHandleEvent()) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A pending abort left over from a quick pause must not fire after resume, or it would
		// close the list that rebake is about to build.
		mHandler.removeMessages(MSG_ABORT_WORKER);
		mGvs.requestFocus();
		mPausing = false;

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry file URIs, and a filter without a data scheme would not match
		// intents that carry data.
		intentFilter.addDataScheme("file");
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// SD卡插入，更新界面显示
				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					// SD卡拔出，更新界面显示
					rebake(true, false);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					// UI多媒体库更新时界面显示
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					// UI多媒体库更新完毕时的界面显示
					rebake(false, false);
				} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					// Eject is handled like unmount: the list is rebuilt with storage treated as
					// unavailable, which gives an empty grid.
					rebake(true, false);
				}
			}
		};

		registerReceiver(mReceiver, intentFilter);

		// Initial build; passing the scanner state lets rebake show the wait dialog when the query
		// finds nothing yet.
		rebake(false, ImageManager.isMediaScannerScanning(getContentResolver()));
	}

	@Override
	public void onPause() {
		super.onPause();
		mPausing = true;

		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		// Teardown waits DELAY_ABORT_WORKER (300 ms), so a resume within that window cancels it
		// and keeps the current list.
		mHandler.sendEmptyMessageDelayed(MSG_ABORT_WORKER, DELAY_ABORT_WORKER);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private static final int DELAY_ABORT_WORKER = 300; // ms,

	/**
	 * After this runs, mAllImages is null until the next rebake.
	 */
	private void abortWorker() {
		if (mLoader != null)
			mLoader.stop();
		if (mGvs != null)
			mGvs.stop();

		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}
	}

	/**
	 * unmounted swaps the query for an empty-list parameter. While the scanner runs and no images
	 * are found, a cancelable progress dialog appears; any other media-store result dismisses it.
	 * The sample bucket skips the media store and leaves the dialog untouched.
	 */
	private void rebake(boolean unmounted, boolean scanning) {
		mGvs.stop();

		// Close the cursor in the exsiting image list first,
		// so there are not two open cursors at the same time.
		// This will make the database less busy and make the gridview
		// reponse faster.
		if (mAllImages != null) {
			mAllImages.close();
			mAllImages = null;
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String bucketId = null;
		if (extras != null) {
			bucketId = extras.getString("bucketId");
		}
		// This bucket id selects the bundled sample list instead of a media-store query.
		if("meizhuangxiu-sample".equals(bucketId)) {
			mAllImages = new SampleImageList(getApplicationContext());
		} else {
			ImageManager.ImageListParam param = allImages(!unmounted);
			mAllImages = ImageManager.makeImageList(getContentResolver(),
					param);
			mAllImages.openCursor();
			
            if (scanning && mAllImages.getCount() <= 0) {
                if (null == mMediaScanningDialog) {
                    mMediaScanningDialog = ProgressDialog.show(this,
                        null,
                        getResources().getString(R.string.wait_scanning),
                        true,
                        true);
                }
            } else {
                if (mMediaScanningDialog != null) {
                    mMediaScanningDialog.cancel();
                    mMediaScanningDialog = null;
                }
            }
		}

		mTitleView.setText(mSubTitle);

		// Shown beside the title, for example " (12)".
		mCountView.setText(" (" + mAllImages.getCount() + ")");

		mGvs.setImageList(mAllImages);
		mGvs.setLoader(mLoader);
		// The grid is restarted only after the new list and the loader are set, pairing with the
		// stop at the top of this method.
		mGvs.start();

		boolean empty = mAllImages.getCount() > 0 ? false : true;
		mNoImagesView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat(STATE_SCROLL_POSITION, mScrollPosition);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// Falls back to INVALID_POSITION when the bundle has no saved position.
		mScrollPosition = icicle.getFloat(STATE_SCROLL_POSITION, INVALID_POSITION);
	}

	private String mSubTitle;
	private int mLocation;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each of these result codes is passed on unchanged as this activity's own result before
		// it finishes, so the caller sees the same code.
		if(resultCode == Common.RESULT_BACK_TO_HOME){
			setResult(Common.RESULT_BACK_TO_HOME);
			finish();
		}
		if(resultCode == Common.RESULT_BACK_TO_CAREMA){
			setResult(Common.RESULT_BACK_TO_CAREMA);
			finish();
		}
		if(resultCode == Common.RESULT_BACK_TO_SELFSHOW){
			setResult(Common.RESULT_BACK_TO_SELFSHOW);
			finish();
		}
	}

	private void setupInclusion() {
		// The default mask is 5, and a "mediaTypes" extra is ANDed with 5, so other bits are
		// dropped; for example 7 becomes 5. A true "pick-drm" replaces the mask with 2.
		mInclusion = 5;

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mInclusion = extras.getInt("mediaTypes",
						mInclusion)
						& 5;
			}
			if (extras != null && extras.getBoolean("pick-drm")) {
				Log.d(TAG, "pick-drm is true");
				mInclusion = 2;
			}
		}
	}

	// 根据图片展示顺序参数返回所有图片list
	private ImageManager.ImageListParam allImages(boolean storageAvailable) {
		if (!storageAvailable) {
			// Returning the empty-list parameter makes rebake show the no-images view with a count
			// of 0.
			return ImageManager.getEmptyImageListParam();
		} else {
			int sort;
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			String bucketId = null;
			if (extras != null) {
				bucketId = extras.getString("bucketId");
			}
			
			final ImageManager.DataLocation location;
			if (mLocation==0) {	
				location = ImageManager.DataLocation.EXTERNAL;
			} else {
				// Any value other than 0 or 1 selects EVENT.
				location = mLocation==1?ImageManager.DataLocation.PERSON:ImageManager.DataLocation.EVENT;
			}

			sort = mSortAscending ? 1 : 2;
			return ImageManager.getImageListParam(location, mInclusion, sort,bucketId);
		}
	}

	/**
	 * A valid image opens FaceBeautifyActivity when the intent says it came from the camera.
	 * Otherwise a sample opens MainActivity with its sample id, and any other image opens
	 * DetectActivity with its path. An invalid image only redraws the grid.
	 */
	private void toggleMultiSelected(IImage image) {
		// 判断图片是否有效
		if (image.isValid()) {
			boolean onSample=false;
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			String bucketId = null;
			if (extras != null) {
				bucketId = extras.getString("bucketId");
			}
			onSample="meizhuangxiu-sample".equals(bucketId);
			
			
			boolean fromCamera = getIntent().getBooleanExtra("is_from_camera",
					false);
			if (fromCamera) {

				Intent intent2 = new Intent(this, FaceBeautifyActivity.class);
				intent2.putExtra("filename", image.getDataPath());
				intent2.putExtra("source", Common.SOURCE_ALBUM);
				intent2.putExtra("is_from_gallery", false);
				if (getIntent() != null) {
					intent2.putExtra("is_from_selfshow", getIntent()
							.getBooleanExtra("is_from_selfshow", false));
				}
				if (onSample) {
					intent2.putExtra("is_sample", true);
					// For samples the image id is passed as the sample id, cast to int.
					intent2.putExtra("sample_id", (int) image.getId());
				}
				startActivityForResult(intent2, Common.REQUEST_BEAUTIFY);
			} else {
				if (onSample) {
					Common.clearStylesCache();//清除样式缓存
		            Intent it = new Intent(this, MainActivity.class);
		            it.putExtra("is_sample", true);
		            it.putExtra("source", Common.SOURCE_MODEL);
		            Resources res = getResources();
		            String pack = res.getResourcePackageName(R.array.samples);
		            String[] samplesIcn = res.getStringArray(R.array.samples);
		            // Finds the sample's position by matching drawable resource ids against the
		            // image id and logs a Flurry event numbered from 1; for example, the third
		            // entry logs "model3".
		            for (int i = 0; i < samplesIcn.length; i++) {
		            	int id = res.getIdentifier(samplesIcn[i], "drawable", pack);
		            	if (id == image.getId()) {
		            		FlurryAgent.logEvent("model" + (i + 1));
		            		break;
		            	}
		            }
			
		            it.putExtra("sample_id", (int) image.getId());
		            startActivityForResult(it, Common.REQUEST_MAKEUP);
		           
					// Returning here keeps DetectActivity from also being launched for a sample.
					return;
				}
				Intent intent2 = new Intent(this, DetectActivity.class);
				intent2.putExtra("filename", image.getDataPath());
				intent2.putExtra("is_from_gallery", true);
				intent2.putExtra("source", Common.SOURCE_ALBUM);
				startActivityForResult(intent2, Common.REQUEST_DETECT);
			}

		} else {
			mGvs.invalidate();
		}
	}

	/**
	 * Always false, so the scroll-to-selected loop in onLayoutComplete never stops early.
	 */
	public boolean isSelected(IImage image) {
		return false;
	}

	public void onImageClicked(int index) {
		// Indices outside the current list are ignored.
		if (index < 0 || index >= mAllImages.getCount()) {
			return;
		}
		mGvs.setPressedIndex(index);
		IImage image = mAllImages.getImageAt(index);
		toggleMultiSelected(image);

	}

	public void onImageTapped(int index) {
		// A tap clears the pressed highlight, while a click sets it to the clicked index.
		mGvs.setPressedIndex(-1);
		IImage image = mAllImages.getImageAt(index);
		toggleMultiSelected(image);
	}

	/**
	 * The first layout lets key events through. With no recorded position, descending order
	 * scrolls to the top; ascending order scrolls to the end, which is the bottom for orientation
	 * 0 and the right edge otherwise.
	 */
	public void onLayoutComplete(boolean changed, int orientation) {
		mLayoutComplete = true;

		if (mScrollPosition == INVALID_POSITION) {
			if (mSortAscending) {
				if (orientation == 0) {
					mGvs.scrollTo(0, mGvs.getHeight());
				} else {
					mGvs.scrollTo(mGvs.getWidth(), 0);
				}
			} else {
				mGvs.scrollTo(0, 0);
			}
		} else if (mConfigurationChanged) {
			mConfigurationChanged = false;
			mGvs.scrollTo(mScrollPosition);

			// scroll to the first selected photo
			for (int i = 0, count = mAllImages.getCount(); i < count; i++) {
				IImage image = mAllImages.getImageAt(i);
				if (isSelected(image)) {
					mGvs.scrollToImage(i);
					break;
				}
			}
		} else {
			// A plain relayout restores the last position reported through onScroll.
			mGvs.scrollTo(mScrollPosition);
		}
	}

	public void onScroll(float position) {
		// Kept so the position can be saved in onSaveInstanceState and restored after a
		// configuration change.
		mScrollPosition = position;
	}

	

	
}
