/*
 * Callbacks for taps on a photo, the camera entry, a header or the PK button; FragmentWeekly
 * implements them and HotAdapter reports photo taps.
 */
package com.arcsoft.show.display;

import com.arcsoft.show.server.data.PhotoInfo;

import java.util.List;

/**
 * 照片/相机按钮点击相关的接口
 */
public interface OnPhotoSelectListener {
    public void onCameraSelected();

    public void onPhotoSelected(boolean isMyPhoto, List<PhotoInfo> myPhotoList,
    	List<PhotoInfo> weeklyPhotoList, int index);

    public void onHeaderClicked();

    public void onPKClicked();
}
