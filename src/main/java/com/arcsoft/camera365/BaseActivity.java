package com.arcsoft.camera365;

/**
 * The camera module's base activity is the app's own: slide transitions, Flurry sessions and
 * session analytics come from com.arcsoft.show.BaseActivity.
 */
public class BaseActivity extends com.arcsoft.show.BaseActivity {
}
