/*
 * Builds the album grid each time the screen resumes and tears it down on pause. mItems and
 * mThumbs are parallel lists indexed by grid position. addItem opens and counts a picture list,
 * appends its entry with a null thumbnail, and queues the list's first picture on mLoader, whose
 * callback fills that slot and refreshes AlbumAdapter. onPause stops the loader, closes every list
 * and empties both lists, so the next onResume adds its three entries again without duplicates.
 */
package com.arcsoft.show.photopicker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The album list (layout photopicker): the camera's pictures, all pictures and the samples, each
 * with its count and the thumbnail of its first picture; a tap opens the album through
 * Item.launch. Opened by StartActivity, and by the camera with is_from_camera.
 */
public class PhotoPickerActivity extends BaseActivity {
	private static final String SAMPLE_BUCKET_ID = "meizhuangxiu-sample";

	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private final ArrayList<Bitmap> mThumbs = new ArrayList<Bitmap>();
	private ImageLoader mLoader;
	private BaseAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photopicker);
		((TextView) findViewById(R.id.title)).setText(R.string.albums);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The Handler is made on the main thread here, so the loader's callbacks touch mThumbs and
		// the adapter on the UI thread.
		mLoader = new ImageLoader(getContentResolver(), new Handler());
		mAdapter = new AlbumAdapter();
		GridView grid = (GridView) findViewById(R.id.gridlist);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions map straight onto mItems, since AlbumAdapter counts and returns those
				// same entries.
				mItems.get(position).launch(PhotoPickerActivity.this);
			}
		});
	}

	/**
	 * The albums are counted again each time, since pictures may have come or gone meanwhile.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The camera's album is the media store bucket of DCIM/Camera, whose id is the hash of
		// its lower-cased path.
		String cameraBucketId = String.valueOf(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
				.getPath().toLowerCase().hashCode());
		addItem(new Item(Item.TYPE_CAMERA_IMAGES, ImageManager.INCLUDE_IMAGES, cameraBucketId,
				getString(R.string.camera_images)), mediaImages(cameraBucketId));
		addItem(new Item(Item.TYPE_ALL_IMAGES, ImageManager.INCLUDE_IMAGES, null, getString(R.string.gallery)),
				mediaImages(null));
		// The sample entry takes its pictures from the app's drawables rather than the media
		// store; its bucket id is only handed on to Item.
		addItem(new Item(Item.TYPE_SAMPLE, ImageManager.INCLUDE_IMAGES, SAMPLE_BUCKET_ID,
				getString(R.string.sample_images)), new SampleImageList(getApplicationContext()));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping first drops the queued thumbnails, so no worker goes on decoding for lists that
		// are about to close.
		mLoader.stop();
		for (Item item : mItems) {
			item.getImageList().close();
		}
		mItems.clear();
		mThumbs.clear();
	}

	private IImageList mediaImages(String bucketId) {
		// Sort code 2 is not SORT_ASCENDING, so ImageManager orders these albums newest first, by
		// date taken and then by id.
		return ImageManager.makeImageList(getContentResolver(), ImageManager.getImageListParam(
				ImageManager.DataLocation.EXTERNAL, ImageManager.INCLUDE_IMAGES, 2, bucketId));
	}

	private void addItem(Item item, IImageList list) {
		list.openCursor();
		item.setImageList(list);
		item.setCount(list.getCount());
		mItems.add(item);
		// The null placeholder keeps mThumbs the same length as mItems until the thumbnail
		// arrives; getView shows no picture meanwhile.
		mThumbs.add(null);
		if (list.getCount() > 0) {
			final int index = mThumbs.size() - 1;
			mLoader.getBitmap(list.getImageAt(0), new ImageLoader.LoadedCallback() {
				@Override
				public void run(Bitmap result) {
					// A callback posted before onPause can run after both lists were cleared; this
					// bound check keeps it from writing past their end.
					if (index < mThumbs.size()) {
						mThumbs.set(index, result);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Results 513, 514 and 515 are passed back to the caller and close the album list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Common.RESULT_BACK_TO_HOME || resultCode == Common.RESULT_BACK_TO_CAREMA
				|| resultCode == Common.RESULT_BACK_TO_SELFSHOW) {
			setResult(resultCode);
			finish();
		}
	}

	private class AlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and setting its image from mThumbs, even to null, replaces
			// the picture of the album it showed before.
			View v = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.photo_picker_item, parent, false);
			Item item = mItems.get(position);
			((ImageView) v.findViewById(R.id.thumbnail)).setImageBitmap(mThumbs.get(position));
			((TextView) v.findViewById(R.id.title)).setText(item.mName);
			((TextView) v.findViewById(R.id.count)).setText(" (" + item.getCount() + ")");
			return v;
		}
	}
}
