/*
 * Adds nothing of its own, so all of its behaviour comes from BaseActivity.
 */
package com.arcsoft.show.display;

import com.arcsoft.show.BaseActivity;

public class LotteryActivity extends BaseActivity {
}
