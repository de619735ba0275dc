/*
 * Shows search results as rows of three photo thumbnails under one section header whose title is
 * the first value of the stored pair. getCount turns the photo list into a row count,
 * getAmazingView fills each row's left, middle and right slots from that list by index, and
 * setImage asks the RemoteImageCache for each thumbnail. setRemoteImageCache must be called before
 * rows are bound, or setImage returns without loading anything. Taps on photos, on the
 * empty-result placeholder and on the header button are passed to the OnPhotoSelectListener.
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

import java.util.List;

public class SearchResAdapter extends SosUniversalAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * first is the header title; second is the photo list, which getCount changes in place when it
	 * is empty, so the caller's list is changed too.
	 */
	private Pair<String, List<PhotoInfo>> mSearchList;
	private OnPhotoSelectListener mListener;
	private RemoteImageCache mRemoteImageCache;
	
	public SearchResAdapter(Context context,
			Pair<String, List<PhotoInfo>> searchList) {
		super();
		this.mContext = context;
		this.mSearchList = searchList;
		this.mInflater = LayoutInflater.from(context);
	}
	
	public void setData(Pair<String, List<PhotoInfo>> searchList) {
		this.mSearchList = searchList;
	}
	
	public void setOnPhotoSelectListener(OnPhotoSelectListener l) {
		this.mListener = l;
	}
	
	public void setRemoteImageCache(RemoteImageCache remoteImageCache) {
		this.mRemoteImageCache = remoteImageCache;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows. Seven photos give (7 + 2) / 3 = 3 rows, the last row
		// holding one photo. After the placeholder is added, later calls see size 1 and take the
		// else branch, which also gives 1.
		int iRes = 0;

		if (mSearchList.second != null) {
			if (mSearchList.second.size() == 0) {
				// empty result: add a placeholder entry so one row is shown
				PhotoInfo info = new PhotoInfo();
				info.setId(-1);
				mSearchList.second.add(info);
				iRes = 1;
			} else {
				// three photos per row
				iRes = (mSearchList.second.size() + 2) / 3;
			}
		}

		return iRes;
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
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {
    	if (displaySectionHeader) {
            view.findViewById(R.id.header).setVisibility(View.VISIBLE);
            TextView lSectionTitle = (TextView) view.findViewById(R.id.tip_text);
            lSectionTitle.setTextColor(0xffffffff);//white
            lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
            
            View tagBtn = view.findViewById(R.id.tag_btn);
            tagBtn.setVisibility(View.VISIBLE);
            tagBtn.setBackgroundResource(R.drawable.btn_show_back);
            tagBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onHeaderClicked();
					}
				}
			});
        } else {
            view.findViewById(R.id.header).setVisibility(View.GONE);
        }
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
        
        if (convertView == null) {
        	view = mInflater.inflate(R.layout.photo_bar, null);
        } else {
        	view = convertView;
        }
        
        // The row position is stored on the row view itself.
        view.setTag(position);
        final List<PhotoInfo> pList = mSearchList.second;
        
        RelativeLayout item = null;
        
        // Row n covers list indexes 3n to 3n+2, and i % 3 picks the slot: row 2 maps indexes 6, 7
        // and 8 to left, middle and right.
        for (int i = 3 * position; i < 3 * (position + 1); i++) {
        	switch (i % 3) {
        	case 0:
        		item = (RelativeLayout) view.findViewById(R.id.left_photo);
        		break;
        	case 1:
        		item = (RelativeLayout) view.findViewById(R.id.middle_photo);
        		break;
        	case 2:
        		item = (RelativeLayout) view.findViewById(R.id.right_photo);
        		break;
        	}
        	
        	// A recycled convertView may still have this slot hidden from an earlier row, so
        	// visibility is reset before each slot is filled.
        	item.setVisibility(View.VISIBLE);
        	
        	if (i >= pList.size()) {
        		// INVISIBLE rather than GONE keeps the empty slot's space, so the other slots stay
        		// in their columns.
        		item.setVisibility(View.INVISIBLE);
        		continue;
        	}
        	
        	final PhotoInfo info = pList.get(i);
        	final ImageView photo = (ImageView)item.findViewById(R.id.photo);
        	// The list index is kept on the ImageView so the click listener reads the index of the
        	// photo this recycled view now shows.
        	photo.setTag(R.id.key_index, Integer.valueOf(i));
        	TextView count = (TextView)item.findViewById(R.id.count);
        	
        	// The id -1 entry is the placeholder that getCount adds; it is hidden and its
        	// thumbnail is not loaded.
        	if (info.getId() == -1) {
            	item.setVisibility(View.INVISIBLE);
        	} else {
            	count.setVisibility(View.VISIBLE);
            	count.setText(info.getVotenum() + mContext.getString(R.string.piao));
            	
            	setImage(photo,info);
        	}
        	
        	photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						if (info.getId() == -1) {
							mListener.onCameraSelected();
						} else {
							// The whole result list and the tapped index go to the listener.
							mListener.onPhotoSelected(false, null, mSearchList.second, (Integer)photo.getTag(R.id.key_index));
						}
					}
				}
			});
        }
        
        // Returning true consumes every touch event given to the row view itself; the photo views
        // keep their own click listeners.
        view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		return view;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView)header.findViewById(R.id.tip_text);
		lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
		lSectionHeader.setTextColor(0xffffffff);//white
		lSectionHeader.setVisibility(View.VISIBLE);
		
		View tagBtn = header.findViewById(R.id.tag_btn);
        tagBtn.setVisibility(View.VISIBLE);
        tagBtn.setBackgroundResource(R.drawable.btn_show_back);
        tagBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onHeaderClicked();
				}
			}
		});
	}

	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * Everything is one section, so getPositionForSection and getSectionForPosition both return 0,
	 * and this single entry titles every header.
	 */
	@Override
	public String[] getSections() {
		
		String[] res = new String[1];
		res[0] = mSearchList.first;
		
		return res;
	}
	
	private void setImage(final ImageView v, PhotoInfo info) {
    	
    	if (v == null || info == null || mRemoteImageCache == null) 
    		return;
    	
    	// A recycled cell drops the previous photo's bitmap, and a late load checks this URL tag.
    	v.setImageDrawable(null);
    	v.setTag(R.id.key_image_url, info.getPicthumb());
    	String path = info.getPicthumb();
    	
    	if (path == null || path.length() == 0) 
    		return;
    	
    	// The MD5 of the thumbnail URL is the cache id, so the same URL maps to the same cached
    	// image.
    	String id = MD5Utils.getMD5(path.getBytes());
    	
    	if (id == null || id.length() == 0) 
    		return;
    	
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setId(id);
		imageInfo.setImageUrl(path);
		imageInfo.setFormat(Bitmap.CompressFormat.JPEG);
		imageInfo.setQuality(80);
		imageInfo.setSample(false);
		imageInfo.setListener(new ImageCacheListener() {
			
			@Override
			public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
				// The callback may arrive after the view was recycled for another photo, so the
				// bitmap is set only if the view's URL tag still names this image.
				if (imageInfo.getImageUrl().equals(v.getTag(R.id.key_image_url))) {
					v.setImageBitmap(bitmap);
				}
			}
		});
		// Whatever getImage returns right away is shown at once; a null leaves the view empty
		// until onSuccess supplies the bitmap.
		Bitmap bitmap = mRemoteImageCache.getImage(imageInfo);
		v.setImageBitmap(bitmap);
    }

}
