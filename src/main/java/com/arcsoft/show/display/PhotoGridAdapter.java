/*
 * Supplies the rows of a two-section list built from (title, photos) pairs. Row 0 shows up to
 * three photos of section 0, adding a camera tile and an upload notice when it is short. Each
 * later row shows three photos of section 1. Thumbnails come from the RemoteImageCache passed to
 * setRemoteImageCache, keyed by the MD5 of their URL, and none load until a cache is set. Taps go
 * to the OnPhotoSelectListener along with both sections' lists. The data must hold at least two
 * pairs, since counting and clicks read index 1.
 */
package com.arcsoft.show.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.show.R;
import com.arcsoft.show.cache.ImageCacheListener;
import com.arcsoft.show.cache.ImageInfo;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.utils.MD5Utils;
import com.arcsoft.show.widget.SosUniversalAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PhotoGridAdapter extends SosUniversalAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Index 0 feeds row 0 and index 1 feeds every later row; each pair's first value is its
	 * section title.
	 */
	private List<Pair<String, List<PhotoInfo>>> mPhotoList;
	private RemoteImageCache mRemoteImageCache;
	private OnPhotoSelectListener mListener;
	/**
	 * Shared by the click listeners of all rows, so the one-second gap is measured across the
	 * whole grid.
	 */
	private long mLastClickPhotoTimePoint = 0;
	
	public PhotoGridAdapter(Context context, List<Pair<String, List<PhotoInfo>>> photoList) {
		super();
		
		mContext = context;
		mPhotoList = photoList;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Only swaps the reference; observers are not notified here.
	 */
	public void setData(List<Pair<String, List<PhotoInfo>>> photoList) {
		mPhotoList = photoList;
	}
	
	public void setOnPhotoSelectListener(OnPhotoSelectListener l) {
		mListener = l;
	}
	
	public void setRemoteImageCache(RemoteImageCache remoteImageCache) {
		mRemoteImageCache = remoteImageCache;
	}
	
	@Override
	public int getCount() {
		// One row for section 0, plus section 1 in rows of three, rounded up: 7 photos give (7 +
		// 2) / 3 = 3, so the count is 4; a null list gives 1.
		int res = 1;
		
		if (mPhotoList.get(1).second != null)
			res += (mPhotoList.get(1).second.size() + 2) / 3;
		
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
	
	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
		if (displaySectionHeader) {
			view.findViewById(R.id.header).setVisibility(View.VISIBLE);
			
			TextView lSectionTitle = (TextView) view.findViewById(R.id.tip_text);
			lSectionTitle.setTextColor(0xFFFFFFFF);
			lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
		    
			View tagBtn = view.findViewById(R.id.tag_btn);
			if (position == 0) {
				tagBtn.setVisibility(View.GONE);
			} else {
				tagBtn.setVisibility(View.VISIBLE);
				tagBtn.setBackgroundResource(R.drawable.btn_show_infor);
				tagBtn.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onHeaderClicked();
						}
					}
				});
			}
		    
		} else {
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}
	}

	@Override
	public View getAmazingView(int position, View v, ViewGroup parent) {
		View view = null;
		
		// A view last bound to row 0 (tag 0) is not reused, because only row 0 sets the upload
		// notice, which would otherwise stay on a reused row.
		if (v == null || ((Integer)v.getTag()) == 0) {
			view = mInflater.inflate(R.layout.photo_bar, null);
		} else {
			view = v;
		}
		
		view.setTag(position);
		
		// Show the upload notice and a camera entry in the own-photos row
		List<PhotoInfo> pList = mPhotoList.get(getSectionForPosition(position)).second;
		ImageView show_upload_notice = (ImageView)view.findViewById(R.id.show_upload_notice);
		if (position == 0) {
			// The empty list made here is not stored back, so its placeholder lasts only for this
			// bind.
			if (pList == null) {
				pList = new ArrayList<PhotoInfo>();
				show_upload_notice.setVisibility(View.VISIBLE);
			} else if (pList.size() == 0 || (pList.size() == 1 && pList.get(0) != null && pList.get(0).getId() == -1)) {
				show_upload_notice.setVisibility(View.VISIBLE);
			} else {
				show_upload_notice.setVisibility(View.GONE);
			}
			
			// A camera placeholder with id -1 goes first into the list itself, so it is also in
			// the list handed to onPhotoSelected. The scan keeps rebinds from adding it twice. For
			// example, [p1, p2] becomes [camera, p1, p2].
			if (pList.size() < 3) {
				boolean needAdd = true;
				for (int i = 0; i < pList.size(); i++) {
					PhotoInfo photo = pList.get(i);
					if (photo != null && photo.getId() == -1) {
						needAdd = false;
						
						break;
					}
				}
				
				if (needAdd) {
					PhotoInfo info = new PhotoInfo();
					info.setId(-1);
					pList.add(0, info);
				}
			}
		}
		
		for (int i = 0; i < 3; i++) {
			// Rows 0 and 1 both start at index 0 because they read different lists; row 3 shows
			// section 1 indices 6 to 8.
			int index = ((position - 1 <= 0 ? 0 : (position - 1)) * 3 + i);
			
			RelativeLayout item = null;
			switch (i) {
			case 0:
				item = (RelativeLayout) view.findViewById(R.id.left_photo);
				break;
			case 1:
				item = (RelativeLayout) view.findViewById(R.id.middle_photo);
				break;
			case 2:
				item = (RelativeLayout) view.findViewById(R.id.right_photo);
				break;
			default:
				break;
			}
			
			item.setVisibility(View.VISIBLE);
			
			if (index >= pList.size()) {
				// Cells past the end of the list are hidden but keep their space.
				item.setVisibility(View.INVISIBLE);
				continue;
			}
			
			final PhotoInfo info = pList.get(index);
			
			final ImageView photo = (ImageView)item.findViewById(R.id.photo);
			// The index is read back on click; the URL tag is what setImage's callback compares to
			// detect a rebound view.
			photo.setTag(R.id.key_index, index);
			photo.setTag(R.id.key_image_url, info.getPicthumb());
			
			TextView count = (TextView)item.findViewById(R.id.count);
			if (info.getId() == -1) {
				// Camera
				count.setVisibility(View.INVISIBLE);
				photo.setScaleType(ImageView.ScaleType.CENTER);
				photo.setImageResource(R.drawable.show_capture);
				photo.setBackgroundResource(R.drawable.show_bg_capture);
			} else {
				count.setVisibility(View.VISIBLE);
				count.setText(info.getVotenum() + mContext.getString(R.string.piao));
				
				setImage(photo, info);
			}
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					if (mListener != null) {
						if (info.getId() == -1) {
							mListener.onCameraSelected();
						} else {
							long mCurrentClickPhotoTimePoint = Calendar.getInstance().getTimeInMillis();
							
							// Ignore repeated clicks within one second
							if (mCurrentClickPhotoTimePoint - mLastClickPhotoTimePoint > 1000) {
								// The index passed is within the tapped row's own list, and a tap
								// in row 0 is flagged as the own-photos case.
								mListener.onPhotoSelected(
										position == 0 ? true : false, 
										mPhotoList.get(0).second, 
										mPhotoList.get(1).second, 
										(Integer)photo.getTag(R.id.key_index));
							}
							
							// The time is stored even for an ignored tap, so taps kept under a
							// second apart never get through.
							mLastClickPhotoTimePoint = mCurrentClickPhotoTimePoint;
						}
					}
				}
			});
		}
		
		// The row reports every touch it receives as handled.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		return view;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView)header.findViewById(R.id.tip_text);
		lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
		lSectionHeader.setTextColor(0xFFFFFFFF);
		lSectionHeader.setVisibility(View.VISIBLE);
		
		View tagBtn = header.findViewById(R.id.tag_btn);
		if (position == 0) {
			tagBtn.setVisibility(View.GONE);
		} else {
			tagBtn.setVisibility(View.VISIBLE);
			tagBtn.setBackgroundResource(R.drawable.btn_show_infor);
			tagBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onHeaderClicked();
					}
				}
			});
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// Section 0 covers only position 0; section 1 starts at position 1.
		return section == 0 ? 0 : 1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public String[] getSections() {
		// One title per pair, in list order, so array indices match getSectionForPosition.
		String[] res = new String[mPhotoList.size()];
		
		for (int i = 0; i < mPhotoList.size(); i++) {
			res[i] = mPhotoList.get(i).first;
		}
		
		return res;
	}
	
	/**
	 * Returns without changing the view when no cache is set, and with the view cleared when the
	 * thumbnail URL is empty or hashing fails. The cache id is the MD5 of the URL's bytes.
	 */
	private void setImage(ImageView v, PhotoInfo info) {
		if (v == null || info == null || mRemoteImageCache == null)
			return;
		
		// Cleared first so a reused view does not keep showing the previous photo.
		v.setImageDrawable(null);
		
		String path = info.getPicthumb();
		if (path == null || path.length() == 0)
			return;
		
		String id = MD5Utils.getMD5(path.getBytes());
		if (id == null || id.length() == 0)
			return;
		
		final ImageView finalView = v;
		
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setId(id);
		imageInfo.setImageUrl(path);
		
		imageInfo.setFormat(Bitmap.CompressFormat.JPEG);
		imageInfo.setQuality(80);
		imageInfo.setSample(false);
		
		imageInfo.setListener(new ImageCacheListener() {
			@Override
			public void onSuccess(final ImageInfo imageInfo, final Bitmap bitmap) {
				// Only apply the bitmap if the view still shows the same image
				if (finalView != null && 
					finalView.getTag(R.id.key_image_url) != null && 
					((String)finalView.getTag(R.id.key_image_url)).equals(imageInfo.getImageUrl())) {
					
					finalView.setImageBitmap(bitmap);
				}
			}
		});
		
		// Whatever getImage returns is set at once, without the URL check that the listener
		// applies.
		Bitmap bitmap = mRemoteImageCache.getImage(imageInfo);
		
		v.setImageBitmap(bitmap);
	}
}
