package com.arcsoft.show;

/**
 * The makeup room (layout main). Opened by PhotoGalleryActivity for a sample with is_sample,
 * source and sample_id.
 * Shell for now (issue 11 completes it).
 */
public class MainActivity extends BaseActivity {
}
