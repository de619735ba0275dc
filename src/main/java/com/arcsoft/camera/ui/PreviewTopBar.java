/*
 * Builds the camera preview's top row of controls in code: a flash button on the left, a
 * touch-shot toggle in the centre, a front/back camera button on the right, and a tall three-row
 * flash panel that stays hidden until the flash button is released. Releasing the flash button
 * swaps it for the panel with a grow-and-fade-in animation. Releasing on the panel collapses it,
 * writes the chosen mode to CONFIG_FLASH and brings back the button with the matching icon.
 * mBtnFlashCur records which of the two flash views is showing, so showFlashButton and closeFlash
 * act on the right one. Pressing a flash view disables the camera button, and pressing the camera
 * button disables both flash views.
 */
package com.arcsoft.camera.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arcsoft.camera.configmgr.ConfigMgr;
import com.arcsoft.camera.systemmgr.LogUtils;
import com.arcsoft.camera.systemmgr.ScaleUtils;
import com.arcsoft.camera.systemmgr.ToastMgr;
import com.arcsoft.camera.systemmgr.UiCmdListener;
import com.arcsoft.camera365.R;

public class PreviewTopBar extends RelativeLayout {
	private final String TAG = "PreviewLeftBar ";
	/**
	 * Duration in milliseconds of both the expand and the collapse animation of the flash panel.
	 */
	private static final int TIME_FOR_BTN_EXPANDEDFLASH = 150;
	public static final int ID_BTN_FRONT_BACK = 0x40000002;
	public static final int ID_BTN_FLASH = 0x40000003;
	public static final int ID_BTN_EXPANDEDFLASH = 0x40000004;
	private UiCmdListener mListener;
	private Context mContext = null;
	private ConfigMgr mConfigMgr = null;
	private ToastMgr mToastMgr = null;
	private ImageView mBtnTouchShot = null;
	private ImageView mBtnFrontBack = null;
	private ImageView mBtnFlash = null;
	private ImageView mBtnFlashExpanded = null;
	/**
	 * Whichever of mBtnFlash and mBtnFlashExpanded is the visible flash control right now;
	 * expanding and collapsing switch it, and showFlashButton shows or hides only this one.
	 */
	private ImageView mBtnFlashCur = null;
	/**
	 * Row of the panel last pressed, 0 at the top to 2 at the bottom, read when the collapse
	 * animation ends to choose the flash mode.
	 */
	private int mFlashIndex = 0;

	public PreviewTopBar(Context context, ConfigMgr cm, ToastMgr tm) {
		super(context);
		mContext = context;
		mConfigMgr = cm;
		mToastMgr = tm;
		// layout creates every child view, so all button fields are non-null once the constructor
		// returns.
		layout();
	}

	/**
	 * Must be set before the camera button is first released, because its touch handler calls
	 * mListener without a null check.
	 */
	public void setListener(UiCmdListener listener) {
		mListener = listener;
	}

	private void layout() {
		LayoutParams param = null;
		// One third of the button width, used as the outer margin on both sides; if scale(90)
		// returns 90, it is 30.
		int sideMargin = ScaleUtils.scale(90) / 3;

		param = new LayoutParams(ScaleUtils.scale(90), ScaleUtils.scale(91));
		param.leftMargin = sideMargin;

		mBtnFlash = new ImageView(mContext);
		mBtnFlash.setContentDescription("mBtnFlash");
		mBtnFlash.setClickable(true);
		// Works on raw touches instead of clicks: press disables the camera button, and release
		// enables it again and opens the panel. Returning true consumes each event.
		mBtnFlash.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mBtnFrontBack.setEnabled(false);
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					mBtnFrontBack.setEnabled(true);
					mBtnFlash.setVisibility(ImageView.INVISIBLE);
					mBtnFlashExpanded.setVisibility(ImageView.VISIBLE);
					mBtnFlashCur = mBtnFlashExpanded;
					AnimationSet as = new AnimationSet(false);
					// Grows vertically from about a third of its height to full height, pivoting
					// on the top edge, so the panel unrolls downward from the button; 0.3309091
					// times the panel height scale(275) is about scale(91), the button height.
					ScaleAnimation sa = new ScaleAnimation(1, 1, 0.3309091f, 1,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0);
					sa.setDuration(TIME_FOR_BTN_EXPANDEDFLASH);
					as.addAnimation(sa);
					AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
					aa.setDuration(TIME_FOR_BTN_EXPANDEDFLASH);
					as.addAnimation(aa);
					mBtnFlashExpanded.startAnimation(as);
					LogUtils.LOG(4,
							TAG
									+ "click the flash button");
				}
				return true;
			}
		});
		mBtnFlash.setImageResource(R.drawable.camera_icon_flash_auto);
		mBtnFlash
				.setBackgroundResource(R.drawable.btn_camchange);
		mBtnFlash.setId(ID_BTN_FLASH);
		addView(mBtnFlash, param);
		mBtnFlash.setVisibility(ImageView.VISIBLE);
		// The collapsed button is the flash control shown at start.
		mBtnFlashCur = mBtnFlash;

		mBtnTouchShot = new ImageView(mContext);
		mBtnTouchShot.setContentDescription("BtnTouchShot-0");
		mBtnTouchShot.setPadding(ScaleUtils.scale(80), ScaleUtils.scale(15),
				ScaleUtils.scale(29), ScaleUtils.scale(54));
		mBtnTouchShot
				.setBackgroundResource(R.drawable.screen_touch);
		// CONFIG_TOUCH_SHOT holds 1 or 2, and only 2 shows the icon. Its value must be an Integer or
		// the cast throws.
		ConfigMgr.MConfigResult value = mConfigMgr.getConfig(ConfigMgr.CONFIG_TOUCH_SHOT);
		// A null or unsupported result leaves the centre image empty.
		if (value != null && value.bSupported
				&& 2 == ((Integer) value.value).intValue()) {
			mBtnTouchShot
					.setImageResource(R.drawable.camera_icon_screen_touch);
			mBtnTouchShot.setContentDescription("BtnTouchShot-1");
		}
		param = new LayoutParams(ScaleUtils.scale(128), ScaleUtils.scale(88));
		// Only horizontal centring is set, so like the side buttons it sits at the top.
		param.addRule(CENTER_HORIZONTAL);
		addView(mBtnTouchShot, param);
		mBtnTouchShot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ConfigMgr.MConfigResult configValue = mConfigMgr
						.getConfig(ConfigMgr.CONFIG_TOUCH_SHOT);
				// Toggles the stored value: 1 becomes 2 and shows the icon, and any other value
				// becomes 1 and clears the image. A missing or unsupported config changes nothing.
				if (configValue != null && configValue.bSupported) {
					if (((Integer) configValue.value).intValue() == 1) {
						mToastMgr.showQuickMessage(mContext,
								R.string.ids_touch_shot_on, Toast.LENGTH_SHORT, true);
						mBtnTouchShot
								.setImageResource(R.drawable.camera_icon_screen_touch);
						mConfigMgr.setConfig(ConfigMgr.CONFIG_TOUCH_SHOT, 2);
						mBtnTouchShot.setContentDescription("BtnTouchShot-1");
					} else {
						mToastMgr.showQuickMessage(mContext,
								R.string.ids_touch_shot_off, Toast.LENGTH_SHORT, true);
						mBtnTouchShot.setImageDrawable(null);
						mConfigMgr.setConfig(ConfigMgr.CONFIG_TOUCH_SHOT, 1);
						mBtnTouchShot.setContentDescription("BtnTouchShot-0");
					}
				}
			}
		});

		// The panel takes the flash button's left edge and margin so it opens over it, and being
		// added after mBtnFlash it is drawn above it.
		param = new LayoutParams(ScaleUtils.scale(92), ScaleUtils.scale(275));
		param.addRule(ALIGN_PARENT_LEFT);
		param.leftMargin = sideMargin;
		mBtnFlashExpanded = new ImageView(mContext);
		mBtnFlashExpanded.setContentDescription("mBtnFlashExpanded");
		mBtnFlashExpanded.setClickable(true);
		mBtnFlashExpanded.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mBtnFrontBack.setEnabled(false);
					// the expanded button is split vertically into three option areas
					int index = (int) ((event.getY() * 3) / ScaleUtils
							.scale(275));
					// If scale(275) is 275, a touch at y = 100 gives 300 / 275 = 1, the middle
					// row, and y = 200 gives 600 / 275 = 2, the bottom row.
					mFlashIndex = index;
					// Padding squeezes the pressed image into the touched third of the 275-high
					// panel: bottom 183 leaves the top 92, top 92 and bottom 93 leave the middle
					// 90, and top 182 leaves the bottom 93.
					switch (index) {
					case 0:
						mBtnFlashExpanded.setPadding(0, 0, 0,
								ScaleUtils.scale(183));
						mBtnFlashExpanded
								.setImageResource(R.drawable.camera_btn_flash_open_push);
						break;
					case 1:
						mBtnFlashExpanded.setPadding(0,
								ScaleUtils.scale(92), 0,
								ScaleUtils.scale(93));
						mBtnFlashExpanded
								.setImageResource(R.drawable.camera_btn_flash_close_push);
						break;
					case 2:
						mBtnFlashExpanded.setPadding(0,
								ScaleUtils.scale(182), 0, 0);
						mBtnFlashExpanded
								.setImageResource(R.drawable.camera_btn_flash_auto_push);
						break;
					}

				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					// Removes the pressed highlight before collapsing; the panel background still
					// animates out.
					mBtnFlashExpanded.setImageDrawable(null);
					mBtnFlashCur = mBtnFlash;
					AnimationSet as = new AnimationSet(false);
					// Reverse of the expand: shrinks from full height back to about a third with
					// the top edge fixed, while fading to 0.1.
					ScaleAnimation sa = new ScaleAnimation(1, 1, 1, 0.3309091f,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0);
					sa.setDuration(TIME_FOR_BTN_EXPANDEDFLASH);
					as.addAnimation(sa);
					AlphaAnimation aa = new AlphaAnimation(1.0f, 0.1f);
					aa.setDuration(TIME_FOR_BTN_EXPANDEDFLASH);
					as.addAnimation(aa);
					// Hiding the panel, storing the mode and re-enabling the camera button all
					// wait for the animation end, so the camera button stays disabled through the
					// whole collapse.
					as.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mBtnFlashExpanded
									.setVisibility(ImageView.GONE);
							int index = 0;
							// Rows map to CONFIG_FLASH values in reverse: row 0 stores 2, row 1
							// stores 1, row 2 stores 0, the same values refreshUI turns into the
							// open, close and auto icons.
							switch (mFlashIndex) {
							case 0:
								mBtnFlash
										.setImageResource(R.drawable.camera_icon_flash_open);
								index = 2;
								break;
							case 1:
								mBtnFlash
										.setImageResource(R.drawable.camera_icon_flash_close);
								index = 1;
								break;
							case 2:
								mBtnFlash
										.setImageResource(R.drawable.camera_icon_flash_auto);
								index = 0;
								break;
							}
							mConfigMgr.setConfig(ConfigMgr.CONFIG_FLASH, index);
							mBtnFlash
									.setVisibility(ImageView.VISIBLE);
							mBtnFrontBack.setEnabled(true);
						}
					});
					mBtnFlashExpanded.startAnimation(as);
					LogUtils.LOG(4,
							TAG
									+ "click the flash expand button");
				}
				return true;
			}
		});

		mBtnFlashExpanded
				.setBackgroundResource(R.drawable.camera_btn_flash_unfold);
		mBtnFlashExpanded.setId(ID_BTN_EXPANDEDFLASH);
		addView(mBtnFlashExpanded, param);
		mBtnFlashExpanded.setVisibility(ImageView.GONE);

		param = new LayoutParams(ScaleUtils.scale(90), ScaleUtils.scale(91));
		param.addRule(ALIGN_PARENT_RIGHT);
		param.rightMargin = sideMargin;
		mBtnFrontBack = new ImageView(mContext);
		mBtnFrontBack.setContentDescription("mBtnFrontBack");
		mBtnFrontBack.setClickable(true);
		mBtnFrontBack.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the camera button is held, both flash views are disabled, just as the
				// flash views disable this button.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mBtnFlash.setEnabled(false);
					mBtnFlashExpanded.setEnabled(false);
					mBtnFrontBack
							.setBackgroundResource(R.drawable.camera_btn_camchange_push);
				} else if (MotionEvent.ACTION_UP == event.getAction()) {
					mBtnFlash.setEnabled(true);
					mBtnFlashExpanded.setEnabled(true);
					mBtnFrontBack
							.setBackgroundResource(R.drawable.camera_btn_camchange);
					LogUtils.LOG(4,
							TAG
									+ "click the front/back button");
					// Closes panels first, then requests the sensor switch, both through the
					// listener.
					mListener.onUiCmd(UiCmdListener.CMD_CLOSE_PANELS, null);
					mListener.onUiCmd(UiCmdListener.CMD_SWITCH_SENSOR, null);
				}
				return true;
			}
		});
		mBtnFrontBack.setImageResource(R.drawable.camera_icon_camchange);
		mBtnFrontBack
				.setBackgroundResource(R.drawable.camera_btn_camchange);
		mBtnFrontBack.setId(ID_BTN_FRONT_BACK);
		addView(mBtnFrontBack, param);
	}

	/**
	 * Acts on mBtnFlashCur, so hiding while the panel is open hides the panel, not the collapsed
	 * button; INVISIBLE keeps its space in the layout.
	 */
	public void showFlashButton(boolean bFlag) {
		if (bFlag) {
			mBtnFlashCur.setVisibility(View.VISIBLE);
		} else {
			mBtnFlashCur.setVisibility(View.INVISIBLE);
		}
	}

	public void showSwitchSensorButton(boolean bFlag) {
		if (bFlag) {
			mBtnFrontBack.setVisibility(View.VISIBLE);
		} else {
			mBtnFrontBack.setVisibility(View.INVISIBLE);
		}
	}

	public void showTouchShotButton(boolean bFlag) {
		if (bFlag) {
			mBtnTouchShot.setVisibility(View.VISIBLE);
		} else {
			mBtnTouchShot.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resets the collapsed button's icon from CONFIG_FLASH: 2 gives open, 1 closed, and 0, any
	 * other value or an unsupported config gives auto. Expects getConfig to return a result here,
	 * since it is read without a null check.
	 */
	public void refreshUI() {
		int resId = R.drawable.camera_icon_flash_auto;
		ConfigMgr.MConfigResult configRes = mConfigMgr.getConfig(ConfigMgr.CONFIG_FLASH);
		if (configRes.bSupported) {
			switch (((Integer) configRes.value).intValue()) {
			case 2:
				resId = R.drawable.camera_icon_flash_open;
				break;
			case 1:
				resId = R.drawable.camera_icon_flash_close;
				break;
			case 0:
				resId = R.drawable.camera_icon_flash_auto;
				break;
			}
		}
		mBtnFlash.setImageResource(resId);
	}

	/**
	 * Collapses an open panel with no user choice: CONFIG_FLASH is not written, the collapsed
	 * button comes back at once, and only the end of the scale-only shrink hides the panel and
	 * re-enables the camera button. Does nothing while the panel is not visible.
	 */
	public void closeFlash() {
		if (mBtnFlashExpanded.getVisibility() == ImageView.VISIBLE) {
			ScaleAnimation sa = new ScaleAnimation(1, 1, 1, 0.3309091f,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);
			sa.setDuration(TIME_FOR_BTN_EXPANDEDFLASH);
			sa.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mBtnFlashExpanded.setVisibility(ImageView.GONE);
					mBtnFrontBack.setEnabled(true);
				}
			});
			mBtnFlashExpanded.startAnimation(sa);
			mBtnFlash.setVisibility(ImageView.VISIBLE);
			mBtnFlashCur = mBtnFlash;
		}
	}
}
