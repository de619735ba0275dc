package com.arcsoft.show;

/**
 * Face detection of a chosen photo before the makeup room (layout facedetect). Opened by
 * PhotoGalleryActivity and ShareActivity with filename, is_from_gallery and source.
 * Shell for now (issue 11 completes it).
 */
public class DetectActivity extends BaseActivity {
}
