/*
 * Drives a list where row 0 is a header showing the user's own photo plus four PK-rank icons, and
 * every later row shows three thumbnails from the second photo group. mPhotoList is read by
 * getCount, getView and the click handlers, so setData must be followed by the usual adapter
 * refresh for rows to match. getView binds each photo cell through init, which loads the image via
 * setImage from the RemoteImageCache and wires a debounced click through setClick to the
 * OnPhotoSelectListener. The header view is cached in mMyPhotoView and shared with setPKIcon and
 * deleteMyPhoto.
 */
package com.arcsoft.show.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.show.R;
import com.arcsoft.show.cache.ImageCacheListener;
import com.arcsoft.show.cache.ImageInfo;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.data.GetPhotoPKValueRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.utils.MD5Utils;

import java.util.Calendar;
import java.util.List;

public class WeeklyAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	private RemoteImageCache mRemoteImageCache;
	
	private OnPhotoSelectListener mListener;
	
	/**
	 * Entry 0 holds the user's own photos, of which only the first is shown; entry 1 holds the
	 * photos laid out three per row; getCount and getView read both indexes without checking the
	 * size, so the list needs at least two entries.
	 */
	private List<Pair<String, List<PhotoInfo>>> mPhotoList;
	
	/**
	 * Reassigned on every non-header getView call, so it only refers to the holder of the row most
	 * recently bound.
	 */
	private ViewHolder mHolder;
	private int[] mItemIds = new int[] {
		R.id.left_photo, R.id.middle_photo, R.id.right_photo
	};
	
	/**
	 * Built once and returned for position 0 regardless of convertView; stays until deleteMyPhoto
	 * clears it, after which the next getView(0) inflates a fresh header.
	 */
	private View mMyPhotoView;
	
	private ColorRandom mColor;
	
	/**
	 * Time of the last photo tap in milliseconds, compared in setClick to drop taps that follow
	 * within 1000 ms.
	 */
	private long mLastClickPhotoTimePoint = 0;
	
	private boolean mIsBlack = false;
	
	/**
	 * Twelve icons in four groups of three, one group per PK category in the order setPKIcon
	 * passes positions 0 to 3; within a group, types 1 to 3 select the first, second and third
	 * icon.
	 */
	private int[] mPK_Icon = new int[]{
			R.drawable.meng_coppery_small,
			R.drawable.meng_silvery_small,
			R.drawable.meng_golden_small,
			R.drawable.wang_coppery_small,
			R.drawable.wang_silvery_small,
			R.drawable.wang_golden_small,
			R.drawable.liang_coppery_small,
			R.drawable.liang_silvery_small,
			R.drawable.liang_golden_small,
			R.drawable.xie_coppery_small,
			R.drawable.xie_silvery_small,
			R.drawable.xie_golden_small
	};
	
	public WeeklyAdapter(Context context, List<Pair<String, List<PhotoInfo>>> photoList) {
		mContext = context;
		mPhotoList = photoList;
		mInflater = LayoutInflater.from(context);
		mColor = new ColorRandom();
	}
	
	public void setOnPhotoSelectListener(OnPhotoSelectListener l) {
		mListener = l;
	}	

	@Override
	public int getCount() {
	
		// One header row plus enough rows of three for the second group, e.g. 7 photos gives 1 +
		// ceil(7 / 3.0) = 1 + 3 = 4 rows; a null second list gives just the header.
		int res = 1;
		if (null != mPhotoList.get(1).second) {
			res += (int) (Math.ceil(mPhotoList.get(1).second.size() / 3.0));
		}
		
		return res;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	
	public void setmIsBlack(boolean mIsBlack) {
		this.mIsBlack = mIsBlack;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (0 == position) {
			
			
			if (mMyPhotoView == null) {
				mMyPhotoView = mInflater.inflate(R.layout.myphotorow, null);
				convertView = mMyPhotoView;
			}
			
			if (null != mPhotoList) {
				if ((mPhotoList.get(0).second != null) && (mPhotoList.get(0).second.size() > 0)) {
					PhotoInfo myPhoto = mPhotoList.get(0).second.get(0);
					init(mMyPhotoView, myPhoto, R.id.myphoto, 0, true);
				} else {
					ImageView image = (ImageView) mMyPhotoView.findViewById(R.id.myphoto);
					image.setScaleType(ScaleType.FIT_XY);
					// In this mode the header shows a warning image and gets no camera click
					// listener.
					if (mIsBlack)
						image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_warning));
					else {
						image.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								mListener.onCameraSelected();
							}
							
						});
					}
					
					mMyPhotoView.findViewById(R.id.count).setVisibility(View.GONE);
				}
				
				ImageView image = (ImageView) mMyPhotoView.findViewById(R.id.img_xz);
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mListener.onPKClicked();
					}
					
				});
			}
			
			// Returns true for every touch event delivered to the row view itself.
			mMyPhotoView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}

			});
			
			// mark the header row so it is not reused as a photo row
			mMyPhotoView.setTag(R.id.img_xz, "firstPosition");
			view = mMyPhotoView;
		} else {
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.photorow, null);
				mHolder = new ViewHolder();
				
				for (int i = 0; i < 3; i ++) {
					mHolder.items[i] = (RelativeLayout) convertView.findViewById(mItemIds[i]);
				}
				
				convertView.setTag(mHolder);
			} else {
				// A recycled header carries the firstPosition tag and lacks a ViewHolder, so a new
				// photo row is inflated instead of reusing it.
				if ("firstPosition".equals(convertView.getTag(R.id.img_xz))) {
					convertView = mInflater.inflate(R.layout.photorow, null);
					
					mHolder = new ViewHolder();
					
					for (int i = 0; i < 3; i ++) {
						mHolder.items[i] = (RelativeLayout) convertView.findViewById(mItemIds[i]);
					}
					
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}
			}
			for (int i = 0; i < 3; i ++) {
				
				// Maps row and column to a photo index, e.g. position 2, column 1 gives (2 - 1) *
				// 3 + 1 = 4.
				int index = (position - 1) * 3 + i;
				mHolder.items[i].setVisibility(View.VISIBLE);				
				if (index >= mPhotoList.get(1).second.size()) {
					// INVISIBLE keeps the empty cell's space so the last row's photos stay in
					// their columns; the VISIBLE call above undoes this when the view is recycled
					// for a full row.
					mHolder.items[i].setVisibility(View.INVISIBLE);
					continue;
				}
				
				PhotoInfo photo = mPhotoList.get(1).second.get(index);
				
				init(mHolder.items[i], photo, R.id.photo, index, false);
				
			}
			
			convertView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
				
			});
			
			view = convertView;
		}
		
		return view;
	}

	/**
	 * Resets the header to the upload image and drops the cached header, so setPKIcon does nothing
	 * until getView(0) builds a new one; it requires the header to have been built already.
	 */
	public void deleteMyPhoto() {
		
		ImageView imageView = (ImageView)mMyPhotoView.findViewById(R.id.myphoto);
		imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_upload));
		
		mMyPhotoView.findViewById(R.id.count).setVisibility(View.GONE);
		mMyPhotoView.invalidate();
		mMyPhotoView = null;
		
	}
	
	/**
	 * The header uses the full-size picture cropped to fill, grid cells use the thumbnail; the URL
	 * tag set here is what the async load callback in setImage checks, and the index tag is what
	 * the click handler reports.
	 */
	private void init(View view, PhotoInfo photo, int id, int index, boolean isMyPhoto) {
		ImageView image = (ImageView) view.findViewById(id);
		if (isMyPhoto) {
			setImage(image, photo.getPicdetail());
			image.setTag(R.id.key_image_url, photo.getPicdetail());
			image.setScaleType(ScaleType.CENTER_CROP);
		} else {
			setImage(image, photo.getPicthumb());
			image.setTag(R.id.key_image_url, photo.getPicthumb());
		}
		
		image.setTag(R.id.key_index, index);
		
		setClick(image, photo, isMyPhoto);
		
		TextView count = (TextView) view.findViewById(R.id.count);
		count.setVisibility(View.VISIBLE);
		// Shows the vote number followed by a localized suffix string.
		count.setText(photo.getVotenum() + mContext.getString(R.string.piao));
	}
	
	private void setClick(final ImageView image, final PhotoInfo info, final boolean myPhoto) {
		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != mListener) {
					
					// An entry with id -1 acts as a camera button instead of an actual photo.
					if (info.getId() == -1) {	
						mListener.onCameraSelected();
					} else {
						long mCurrentClickPhotoTimePoint = Calendar.getInstance().getTimeInMillis();
						
						// Forwards a tap only when more than 1000 ms have passed since the
						// previous one, passing both photo lists and the cell's index.
						if ((mCurrentClickPhotoTimePoint - mLastClickPhotoTimePoint) > 1000) {
							
							mListener.onPhotoSelected(myPhoto, 
									mPhotoList.get(0).second,
									mPhotoList.get(1).second,
									(Integer) image.getTag(R.id.key_index));
						}
						
						// Updated even for a dropped tap, so tapping repeatedly at intervals under
						// a second keeps every tap after the first suppressed.
						mLastClickPhotoTimePoint = mCurrentClickPhotoTimePoint;
					}
				}
			}

		});
	}
	
	public void setData(List<Pair<String, List<PhotoInfo>>> photoList) {
		mPhotoList = photoList;
	}	
	static class ViewHolder {
		RelativeLayout[] items = new RelativeLayout[3];
	}
	
	public void setRemoteImageCache(RemoteImageCache remoteImageCache) {
		mRemoteImageCache = remoteImageCache;
	}
	
	/**
	 * Returns without changing the view when the view, cache or path is missing or empty, so a
	 * recycled cell can then keep its previous image.
	 */
	private void setImage(final ImageView v, String path) {
		if (v == null) {
			return;
		} else if (mRemoteImageCache == null) {
			return;
		} else if (path == null) {
			return;
		} else if (path.length() == 0) {
			return;
		}
		
		
		
		// The MD5 of the URL bytes serves as the cache key; the image is requested as JPEG at
		// quality 80 without sampling.
		String id = MD5Utils.getMD5(path.getBytes());
		if (id == null) {
			return;
		} else if (id.length() == 0) {
			return;
		}
		
		ImageInfo imageInfo = new ImageInfo();
		
		imageInfo.setId(id);
		imageInfo.setImageUrl(path);
		imageInfo.setFormat(CompressFormat.JPEG);
		imageInfo.setQuality(80);
		imageInfo.setSample(false);
		
		imageInfo.setListener(new ImageCacheListener() {

			@Override
			public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
				// only apply the bitmap if the view still shows the same url
				if (v == null) {
					return;
				} else if (v.getTag(R.id.key_image_url) == null) {
					return;
				} else if (!((String)v.getTag(R.id.key_image_url)).equals(imageInfo.getImageUrl())) {
					return;
				}
				
				v.setImageBitmap(bitmap);
			}
			
		});
		
		Bitmap bitmap = mRemoteImageCache.getImage(imageInfo);
		// On a cache miss a random solid colour fills the cell until the listener delivers the
		// bitmap.
		if (bitmap == null) {
			ColorDrawable color = new ColorDrawable(mColor.getColor());
			v.setImageDrawable(color);
		} else {
			v.setImageBitmap(bitmap);
		}
		
	}

	/**
	 * Each of the four response fields is a numeric string parsed into a type from 0 to 3, with
	 * null treated as 0; a non-numeric string makes Integer.valueOf throw NumberFormatException.
	 */
	public void setPKIcon(GetPhotoPKValueRes photoPKValueRes) {
		if (null != mMyPhotoView) {
			
			setImageView(0,photoPKValueRes.getM() == null ? 0 : Integer.valueOf(photoPKValueRes.getM()), 
					(ImageView) mMyPhotoView.findViewById(R.id.pk_icon_1));
			setImageView(1,photoPKValueRes.getW() == null ? 0 : Integer.valueOf(photoPKValueRes.getW()),
					(ImageView) mMyPhotoView.findViewById(R.id.pk_icon_2));
			setImageView(2,photoPKValueRes.getL() == null ? 0 : Integer.valueOf(photoPKValueRes.getL()),
					(ImageView) mMyPhotoView.findViewById(R.id.pk_icon_3));
			setImageView(3,photoPKValueRes.getX() == null ? 0 : Integer.valueOf(photoPKValueRes.getX()),
					(ImageView) mMyPhotoView.findViewById(R.id.pk_icon_4));
			
			mMyPhotoView.invalidate();
		}
	}

	/**
	 * 根据pk数设置相对应ImageView的图标
	 */
	public void setImageView(int position,int type,ImageView imageView){
		// Type 0 leaves the icon's existing visibility and drawable unchanged instead of hiding
		// it.
		if (type != 0){
			imageView.setVisibility(View.VISIBLE);
			// Selects the icon within the category's group of three, e.g. position 2, type 3 gives
			// 2 * 3 + 3 - 1 = 8, the last icon of the third group.
			int iconIndex = position * 3 + type - 1;
			imageView.setImageDrawable(mContext.getResources().getDrawable(mPK_Icon[iconIndex]));
		}
	}
}
