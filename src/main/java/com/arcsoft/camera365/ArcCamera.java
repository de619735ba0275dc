package com.arcsoft.camera365;

/**
 * The camera screen: front/back preview, shutter, album button and the PreviewTopBar and
 * SwitchAnimation widgets. Started by StartActivity and FragmentWeekly with need_auto_save,
 * preview_fix, capture_fix and is_from_selfshow.
 * Shell for now (issue 8 completes it).
 */
public class ArcCamera extends BaseActivity {
}
