package com.arcsoft.show;

// TODO(issue 5): shell; completed with its screen.
public class LaunchActivity extends BaseActivity {
}
