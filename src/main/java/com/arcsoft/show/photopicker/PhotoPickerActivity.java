package com.arcsoft.show.photopicker;

import com.arcsoft.show.BaseActivity;

/**
 * The album list (layout photopicker): each album with its count; a tap opens it through
 * Item.launch. Opened by StartActivity, and by the camera with is_from_camera.
 * Shell for now (issue 10 completes it).
 */
public class PhotoPickerActivity extends BaseActivity {
}
