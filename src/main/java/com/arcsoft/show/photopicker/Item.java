/*
 * Describes one entry in the photo picker's folder list: a type constant, a media inclusion value,
 * a bucket id and a display name, plus an optional image list and a cached count. launch opens
 * PhotoGalleryActivity for a result, with extras derived from the type and from the calling
 * activity's intent. getOverlay and getIncludeMediaTypes map the type to an icon and a media flag.
 */
package com.arcsoft.show.photopicker;

import android.app.Activity;
import android.content.Intent;

import com.arcsoft.show.Common;
import com.arcsoft.show.R;

class Item {
	public static final int TYPE_NONE = -1;
	public static final int TYPE_ALL_IMAGES = 0;
	public static final int TYPE_ALL_VIDEOS = 1;
	public static final int TYPE_CAMERA_IMAGES = 2;
	public static final int TYPE_CAMERA_VIDEOS = 3;
	public static final int TYPE_CAMERA_MEDIAS = 4;
	public static final int TYPE_NORMAL_FOLDERS = 5;
	public static final int TYPE_PERSON = 6;
	public static final int TYPE_EVENT = 7;
	public static final int TYPE_SAMPLE = 8;
	
	public final int mType;
	public final int mInclusion;
	public final String mBucketId;
	public String mName;
	
	private IImageList mImageList;
	/**
	 * -1 means unknown; setting a new image list resets it, so the count must be set again.
	 */
	private int mCount;
	
	public Item(int type, int inclusion, String bucketId, String name) {
		mType = type;
		mInclusion = inclusion;
		mBucketId = bucketId;
		mName = name;
		mCount = -1;
	}
	
	public void setImageList(IImageList list) {
		mImageList = list;
		mCount = -1;
	}
	
	public IImageList getImageList() {
		return mImageList;
	}
	
	public void setCount(int c) {
		mCount = c;
	}
	
	public int getCount() {
		return mCount;
	}
	
	/**
	 * True for the camera, folder, person, event and sample types (2 and up); the two all-media
	 * types and TYPE_NONE carry no bucket.
	 */
	public boolean needsBucketId() {
		return mType >= TYPE_CAMERA_IMAGES;
	}
	
	public void launch(Activity a) {
		Intent intent = new Intent(a, PhotoGalleryActivity.class);
		intent.putExtra("is_from_camera",
				a.getIntent().getBooleanExtra("is_from_camera", false));
		intent.putExtra("windowTitle", mName);
		intent.putExtra("mediaTypes", getIncludeMediaTypes());
		if (a.getIntent() != null) {
			intent.putExtra("is_from_selfshow",
					a.getIntent().getBooleanExtra("is_from_selfshow", false));	
		}
		
		// location type: 1 person, 2 event, 0 normal folder
		if(mType == TYPE_PERSON)
			intent.putExtra("location_type", 1);
		else if(mType == TYPE_EVENT)
			intent.putExtra("location_type", 2);
		else
			intent.putExtra("location_type", 0);
		
		if (needsBucketId()) {
			intent.putExtra("bucketId", mBucketId);
		} 
		a.startActivityForResult(intent, Common.REQUEST_SELECT_PHOTO);
		
	}

	public int getIncludeMediaTypes() {
		return convertItemTypeToIncludedMediaType(mType);
	}

	/**
	 * Video types give 4; every other type, including unknown ones, gives 1.
	 */
	public static int convertItemTypeToIncludedMediaType(int type) {
		switch(type) {
			case TYPE_CAMERA_VIDEOS:
			case TYPE_ALL_VIDEOS:
				return 4;
			case TYPE_CAMERA_IMAGES:
			case TYPE_ALL_IMAGES:
			default:
				return 1;
		}
	}

	public int getOverlay() {
		switch (mType) {
		case TYPE_ALL_IMAGES:
		case TYPE_CAMERA_IMAGES:
			return R.drawable.ic_overlay_camera;
		case TYPE_CAMERA_VIDEOS:
		case TYPE_ALL_VIDEOS:
		case TYPE_CAMERA_MEDIAS:
			return R.drawable.ic_overlay_video;
		default:
			return R.drawable.ic_overlay_folder;
		}
	}
}
