/*
 * Shows the outcome of a photo contest round, lets the user retry at the next tier and shares a
 * result image to the WeChat timeline. onCreate builds the screen from a PhotoPKRes taken from
 * restored state or from the launching Intent. setUIFromPKResult turns that result's level, pass
 * flag and score, plus the Intent's PK_TYPE, into medals, texts and button states. Pressing go_pk
 * shows a full-screen popup with a spinning Begin_PK_View and sends a photoPK request through
 * RPCClient. onRequest stores the reply in mNewPhotoPKRes and gives its score to the view, whose
 * listener callback then dismisses the popup and redraws the screen; that field is saved across
 * recreation and returned to the caller on back.
 */
package com.arcsoft.show.display;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.R;
import com.arcsoft.show.Utils;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.PhotoPKParam;
import com.arcsoft.show.server.data.PhotoPKRes;
import com.arcsoft.show.utils.BitmapUtils;
import com.arcsoft.show.utils.UnitUtil;
import com.arcsoft.show.view.Begin_PK_View;
import com.flurry.android.FlurryAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class PKResultActivity extends BaseActivity implements View.OnClickListener, Begin_PK_View.OnAnimationListener,
		RPCClient.OnRequestListener {
	/**
	 * Keys for Intent extras and saved state: PK_RESULT carries the first result in, and
	 * NEW_PK_RESULT carries the latest result both in saved state and in the Intent returned on
	 * back.
	 */
	public static final String PK_RESULT = "PK_RESULT";
	public static final String NEW_PK_RESULT = "NEW_PK_RESULT";
	public static final String SHOULD_PK_NEW_LEVEL = "SHOULD_PK_NEW_LEVEL";
	public static final String PHOTO_FILE_PATH = "PHOTO_FILE_PATH";
	public static final String PK_PHOTO_ID = "PK_PHOTO_ID";
	public static final String PK_TYPE = "PK_TYPE";
	/**
	 * Contest kinds read from the PK_TYPE extra; onClick maps each to a request type letter and
	 * popup background, and setUIFromPKResult maps each to a top medal and a set of description
	 * strings.
	 */
	public static final int PK_TYPE_M = 0;
	public static final int PK_TYPE_X = 1;
	public static final int PK_TYPE_W = 2;
	public static final int PK_TYPE_L = 3;
	private TextView mTitle;
	/**
	 * Set by setUIFromPKResult to "50%" at level 1 and "70%" at any other level, then formatted
	 * into the info_ico toast.
	 */
	private String mPercentage;
	/**
	 * Created once by show_pking and reused by every later request.
	 */
	private PopupWindow pop;
	private TextView mPK_text;
	/**
	 * Stays null until a request succeeds or saved state restores it; when it is null, onCreate
	 * falls back to the Intent's PK_RESULT.
	 */
	private PhotoPKRes mNewPhotoPKRes;
	private Begin_PK_View mBegin_PK_View;
	/**
	 * Id of the last photoPK request, passed to cancel in onBackPressed; it is 0 before any
	 * request is sent.
	 */
	private int mRequestID;

	/**
	 * Message 0 runs the same stop, dismiss and redraw steps as onAnimationListener.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mBegin_PK_View.rotateStop();
				pop.dismiss();
				setUIFromPKResult(mNewPhotoPKRes);
				break;
			}
			super.handleMessage(msg);
		}

	};

	private void setTitleBar() {
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setContentDescription("mTitle");
		mTitle.setText(getString(R.string.title_pk));
		mTitle.setTextColor(getResources().getColor(R.color.text_main));
		TextView back = (TextView) findViewById(R.id.btn_back);
		back.setContentDescription("back");
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * All three buttons share this activity's onClick, which tells them apart by view id.
	 */
	private void setButtons() {
		findViewById(R.id.go_pk).setOnClickListener(this);
		findViewById(R.id.go_pk).setContentDescription("go_pk");
		findViewById(R.id.info_ico).setOnClickListener(this);
		findViewById(R.id.info_ico).setContentDescription("info_ico");
		findViewById(R.id.go_share).setOnClickListener(this);
		findViewById(R.id.go_share).setContentDescription("go_share");
	}

	/**
	 * Draws the screen from the result the caller passed in under PK_RESULT.
	 */
	private void setUIFromPKResult() {
		PhotoPKRes result = (PhotoPKRes) getIntent().getSerializableExtra(PK_RESULT);
		setUIFromPKResult(result);
	}

	/**
	 * Example: level "2", pkresult "1", point 85 and PK_TYPE 1 give the silver bottom medal, the
	 * province or the my_sheng label, "85%", description pk_x_s_s, the ico_xie top medal and an
	 * enabled go_pk with go_pk_guo text, because level is below 3.
	 */
	private void setUIFromPKResult(PhotoPKRes result) {

		// The photo is decoded again from PHOTO_FILE_PATH on every redraw, so a retry result is
		// always shown with the same photo.
		Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra(PHOTO_FILE_PATH));
		((ImageView) findViewById(R.id.share_image_pic)).setImageBitmap(bmp);
		findViewById(R.id.share_image_pic).setContentDescription(getIntent().getStringExtra(PHOTO_FILE_PATH));
		// The level arrives as a string. A value other than 1, 2 or 3 matches no case, so the
		// views those switches set keep their earlier content.
		int level = Integer.parseInt(result.getLevel());
		if (level == 1) {
			mPercentage = "50%";
		} else {
			mPercentage = "70%";
		}
		// A round counts as passed only when pkresult is exactly "1"; any other value takes the
		// failure branch.
		boolean pass = result.getPkresult().equals("1");
		int pk_score = result.getPoint();

		if (pass) {
			findViewById(R.id.xunzhang_top).setVisibility(View.VISIBLE);
			findViewById(R.id.xunzhang_bottom).setVisibility(View.VISIBLE);
			switch (level) {
			case 1:
				FlurryAgent.logEvent("PK_seSHI_V4.0");
				((ImageView) findViewById(R.id.xunzhang_bottom)).setImageResource(R.drawable.ico_coppery);
				((TextView) findViewById(R.id.text_region)).setText(R.string.my_city);
				// The server's city replaces the default label only when it is non-empty; the
				// province check below works the same way.
				if(result.getCity() != null && result.getCity().length() > 0){
					((TextView) findViewById(R.id.text_region)).setText(result.getCity());
				}
				((TextView) findViewById(R.id.go_pk)).setText(R.string.go_pk_sheng);
				break;
			case 2:
				FlurryAgent.logEvent("PK_seSHENG_V4.0");
				((ImageView) findViewById(R.id.xunzhang_bottom)).setImageResource(R.drawable.ico_silvery);
				((TextView) findViewById(R.id.text_region)).setText(R.string.my_sheng);
				if(result.getProvince() != null && result.getProvince().length() > 0){
					((TextView) findViewById(R.id.text_region)).setText(result.getProvince());
				}
				((TextView) findViewById(R.id.go_pk)).setText(R.string.go_pk_guo);
				break;
			case 3:
				FlurryAgent.logEvent("PK_seALL_V4.0");
				((ImageView) findViewById(R.id.xunzhang_bottom)).setImageResource(R.drawable.ico_golden);
				((TextView) findViewById(R.id.text_region)).setText(R.string.my_guojie);
				((TextView) findViewById(R.id.go_pk)).setText(R.string.go_pk_guo);

				break;
			}
			((TextView) findViewById(R.id.text_percent)).setText(String.valueOf(pk_score) + "%");
			findViewById(R.id.text_percent).setContentDescription("text_percent");
			((TextView) findViewById(R.id.go_share)).setText(R.string.go_xuanyao);
			// PK_TYPE defaults to -1 here, which matches no case, so the description and top medal
			// stay as the layout or an earlier redraw left them.
			switch (getIntent().getIntExtra(PK_TYPE, -1)) {
			case 0:
				switch (level) {
				case 1:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_m_c_s);
					break;
				case 2:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_m_s_s);
					break;
				case 3:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_m_g_s);
					break;
				}
				((ImageView) findViewById(R.id.xunzhang_top)).setImageResource(R.drawable.ico_meng);
				break;
			case 1:
				switch (level) {
				case 1:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_x_c_s);
					break;
				case 2:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_x_s_s);
					break;
				case 3:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_x_g_s);
					break;
				}
				((ImageView) findViewById(R.id.xunzhang_top)).setImageResource(R.drawable.ico_xie);
				break;
			case 2:
				switch (level) {
				case 1:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_w_c_s);
					break;
				case 2:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_w_s_s);
					break;
				case 3:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_w_g_s);
					break;
				}
				((ImageView) findViewById(R.id.xunzhang_top)).setImageResource(R.drawable.ico_wang);
				break;
			case 3:
				switch (level) {
				case 1:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_l_c_s);
					break;
				case 2:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_l_s_s);
					break;
				case 3:
					((TextView) findViewById(R.id.description)).setText(R.string.pk_l_g_s);
					break;
				}
				((ImageView) findViewById(R.id.xunzhang_top)).setImageResource(R.drawable.ico_liang);
				break;
			}
			findViewById(R.id.layout_success).setVisibility(View.VISIBLE);
			findViewById(R.id.text_fail).setVisibility(View.GONE);
			// Level 3 has no higher tier, so the retry row is hidden there; below it a passed
			// round enables go_pk and hides the info icon.
			if (level < 3) {
				findViewById(R.id.go_pk_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.go_pk).setEnabled(true);
				findViewById(R.id.info_ico).setVisibility(View.GONE);
			} else {
				findViewById(R.id.go_pk_layout).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.xunzhang_bottom).setVisibility(View.GONE);
			findViewById(R.id.xunzhang_top).setVisibility(View.GONE);
			switch (level) {
			case 1:
				FlurryAgent.logEvent("PK_unSHI_V4.0");
				((TextView) findViewById(R.id.go_pk)).setText(R.string.go_pk_sheng);
				break;
			case 2:
				FlurryAgent.logEvent("PK_unSHENG_V4.0");
				((TextView) findViewById(R.id.go_pk)).setText(R.string.go_pk_guo);
				break;
			case 3:
				FlurryAgent.logEvent("PK_unALL_V4.0");
				((TextView) findViewById(R.id.go_pk)).setText(R.string.go_pk_guo);

				break;
			}

			// A score of zero or less is reported as no face found. One of two descriptions is
			// picked at random with a generator seeded from nanoTime.
			if (pk_score <= 0) {
				((TextView) findViewById(R.id.text_fail)).setText(R.string.pk_fail_no_face);

				boolean rand = new Random(System.nanoTime()).nextBoolean();
				((TextView) findViewById(R.id.description)).setText(rand ? R.string.no_face_1 : R.string.no_face_2);

			} else {
				((TextView) findViewById(R.id.text_fail)).setText(R.string.pk_fail_low_point);
				switch (getIntent().getIntExtra(PK_TYPE, -1)) {
				case 0:
					switch (level) {
					case 1:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_m_c_f);
						break;
					case 2:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_m_s_f);
						break;
					case 3:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_m_g_f);
						break;
					}
					break;
				case 1:
					switch (level) {
					case 1:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_x_c_f);
						break;
					case 2:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_x_s_f);
						break;
					case 3:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_x_g_f);
						break;
					}
					break;
				case 2:
					switch (level) {
					case 1:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_w_c_f);
						break;
					case 2:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_w_s_f);
						break;
					case 3:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_w_g_f);
						break;
					}
					break;
				case 3:
					switch (level) {
					case 1:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_l_c_f);
						break;
					case 2:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_l_s_f);
						break;
					case 3:
						((TextView) findViewById(R.id.description)).setText(R.string.pk_l_g_f);
						break;
					}
					break;
				}
			}
			((TextView) findViewById(R.id.go_share)).setText(R.string.go_share);
			findViewById(R.id.layout_success).setVisibility(View.GONE);
			findViewById(R.id.text_fail).setVisibility(View.VISIBLE);
			// After a failed round the retry row stays visible but go_pk is disabled, and info_ico
			// is shown so its toast can explain the required percentage.
			if (level < 3) {
				findViewById(R.id.go_pk_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.go_pk).setEnabled(false);
				findViewById(R.id.info_ico).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.go_pk_layout).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Snapshots the share_image view through its drawing cache and copies it as a mutable
	 * ARGB_8888 bitmap, so it can still be drawn on after the cache is destroyed. bg_icon is
	 * scaled to 90% of the snapshot width and drawn centred, 380dp from the top. Example: a 1000
	 * px snapshot and a 500x100 cover give a 900x180 overlay at x = 50.
	 */
	private Bitmap getShareImage() {
		findViewById(R.id.share_image).buildDrawingCache();
		Bitmap bitmap = findViewById(R.id.share_image).getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
		findViewById(R.id.share_image).destroyDrawingCache();
		// The decoded cover and its scaled copy are each recycled as soon as they have been used,
		// so only the returned bitmap stays allocated.
		Bitmap cover = BitmapFactory.decodeResource(getResources(), R.drawable.bg_icon);
		float newCoverWidth = bitmap.getWidth() * 0.9f;
		float ratio = newCoverWidth / cover.getWidth();
		float newCoverHeight = cover.getHeight() * ratio;
		Bitmap mNewCover = Bitmap.createScaledBitmap(cover, (int) newCoverWidth, (int) newCoverHeight, true);
		cover.recycle();
		cover = null;
		Canvas canvas = new Canvas(bitmap);
		float x = (bitmap.getWidth() - mNewCover.getWidth()) / 2;
		float y = UnitUtil.dipToPx(this, 380.0f);
		Paint photoPaint = new Paint();
		photoPaint.setAntiAlias(true);
		photoPaint.setFilterBitmap(true);
		canvas.drawBitmap(mNewCover, x, y, photoPaint);
		mNewCover.recycle();
		mNewCover = null;
		return bitmap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the slide-in animation for this screen's entry before its content is inflated.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.pk_result);
		setTitleBar();
		setButtons();
		// A result restored from saved state wins over the Intent's, so a retry result survives
		// recreation such as rotation.
		if (savedInstanceState != null && savedInstanceState.getSerializable(NEW_PK_RESULT) != null) {
			mNewPhotoPKRes = (PhotoPKRes) savedInstanceState.getSerializable(NEW_PK_RESULT);
			setUIFromPKResult(mNewPhotoPKRes);
		} else {
			setUIFromPKResult();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when no retry has succeeded, and onCreate then falls back to the Intent.
		outState.putSerializable(NEW_PK_RESULT, mNewPhotoPKRes);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.go_pk:
			// The photo id defaults to 0. PK_TYPE defaults to 0 here, so a missing type is sent as
			// "m", unlike the -1 default used when drawing.
			PhotoPKParam param = new PhotoPKParam();
			param.setId(getIntent().getIntExtra(PK_PHOTO_ID, 0));
			switch (getIntent().getIntExtra(PK_TYPE, 0)) {

			case PK_TYPE_M:
				show_pking(R.drawable.bg_meng);
				param.setType("m");
				break;
			case PK_TYPE_X:
				show_pking(R.drawable.bg_xie);
				param.setType("x");
				break;
			case PK_TYPE_W:
				show_pking(R.drawable.bg_wang);
				param.setType("w");
				break;
			case PK_TYPE_L:
				show_pking(R.drawable.bg_liang);
				param.setType("l");
				break;
			}

			// The request runs asynchronously, and onRequest moves to the UI thread before it
			// touches the popup or views.
			mRequestID = RPCClient.getInstance().photoPK(param, this);
			break;
		case R.id.info_ico:
			// pk_fail_change_pic is a format string that receives the level threshold stored in
			// mPercentage.
			String toast = String.format(getResources().getString(R.string.pk_fail_change_pic), mPercentage);
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
			break;
		case R.id.go_share:
			// Checks run in order: WeChat installed, API supported, API level high enough. Each
			// failure shows its own tip, and nothing is sent.
			IWXAPI mIWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
			mIWXAPI.registerApp("YOUR_WEIXIN_APP_ID");
			if (mIWXAPI.isWXAppInstalled()) {
				if (mIWXAPI.isWXAppSupportAPI()) {
					int wxSdkVersion = mIWXAPI.getWXAppSupportAPI();
					// timeline sharing needs at least this WeChat API level
					if (wxSdkVersion >= 0x21020001) {
						FlurryAgent.logEvent("PK_Share_V4.0");
						// Asks for a collection before the large snapshot and its encodings are
						// allocated.
						System.gc();

						 Bitmap bitmap = getShareImage();
			              WXImageObject imageObject = new WXImageObject();
			              // The full image is sent as JPEG at quality 80, while the thumbnail is a
			              // PNG shrunk until it is under 32K.
			              imageObject.imageData = getImageData(bitmap);
			             
			              WXMediaMessage localWXMediaMessage = new WXMediaMessage();
			              localWXMediaMessage.mediaObject = imageObject;
			              
			              localWXMediaMessage.thumbData = getThumbData(bitmap);
			              
			              SendMessageToWX.Req localReq = new SendMessageToWX.Req();
			              
			              // Tags the request with "img" followed by the current time in
			              // milliseconds.
			              localReq.transaction = buildTransaction("img");
			              localReq.message = localWXMediaMessage;
			              // Sends to the timeline, which needs the API level checked above.
			              localReq.scene = SendMessageToWX.Req.WXSceneTimeline;
			              
			              mIWXAPI.sendReq(localReq);
					} else {
						Utils.showTipInfo(this, getString(R.string.save_share_weixin_timeline_not_support));
					}
				} else {
					Utils.showTipInfo(this, getString(R.string.save_share_weixin_version));
				}
			} else {
				Utils.showTipInfo(this, getString(R.string.save_share_weixin_install));
			}

			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The activity always finishes with RESULT_CANCELED, but the latest retry result, or null,
		// is attached under NEW_PK_RESULT for the caller.
		Intent data = new Intent();
		data.putExtra(NEW_PK_RESULT, mNewPhotoPKRes);
		setResult(RESULT_CANCELED, data);
		// Cancelling the pending request means no later reply is handled for it once the activity
		// is left.
		RPCClient.getInstance().cancel(mRequestID);
		super.onBackPressed();
	}

	/**
	 * Throws NullPointerException for a null bitmap. A compression error is swallowed and null is
	 * returned, and a close failure is ignored.
	 */
	private static byte[] getImageData(Bitmap image) {
        if (image == null) {
            throw new NullPointerException();
        }

        byte[] result = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            image.compress(Bitmap.CompressFormat.JPEG, 80, output);
            result = output.toByteArray();
        } catch (Exception e) {

        } finally {
            try {
                output.close();
            } catch (Exception e) {
                
            }
        }
        return result;
    }

	private static byte[] getThumbData(Bitmap image) {
        return getThumbDataInternal(image, THUMB_SIZE);
    }

	/**
	 * Starting edge length in pixels of the square thumbnail bounds passed to
	 * BitmapUtils.scaleImage.
	 */
	private static final int THUMB_SIZE = 192;
	
	/**
	 * Scales, encodes as PNG and recurses with 75% of the edge while the bytes exceed 32 * 1024.
	 * For example 192 becomes 144, then 108, then 81. Each scaled copy is recycled in finally, and
	 * the source image is never recycled, so every retry scales from the full-size source.
	 */
	private static byte[] getThumbDataInternal(Bitmap image, int thumbSize) {
        if (image == null) {
            throw new NullPointerException();
        }

        byte[] result = null;
        Bitmap thumbBmp = BitmapUtils.scaleImage(image, thumbSize, thumbSize);
        if (thumbBmp == null) {
            throw new NullPointerException();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            result = output.toByteArray();
        } catch (Exception e) {

        } finally {
            thumbBmp.recycle();
            
            try {
                output.close();
            } catch (Exception e) {
                
            }
        }

        // try to reduce size
        if (result != null && result.length > 32 * 1024) {
            // the file's size must < 32K
            result = getThumbDataInternal(image, (int) (thumbSize * 0.75));
        }

        return result;
    }
	
	/**
	 * Encodes as PNG at quality 100 and recycles the source only after compression, when
	 * needRecycle is true; a close failure is only printed.
	 */
	public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null type yields just the millisecond timestamp; otherwise the type is prefixed to it.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * The first call inflates the popup layout, creates a non-touchable-outside, focusable
	 * full-screen window and hooks this activity as the animation listener. Every call then shows
	 * the window anchored to mTitle, so setTitleBar must already have run, and swaps in the
	 * background image and starts the spin.
	 */
	public void show_pking(int img) {
		if (pop == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.pop_pking, null);
			pop = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, false);
			pop.setAnimationStyle(R.style.Popup_rule_Animation);
			pop.setOutsideTouchable(false);
			pop.setFocusable(true);
			pop.update();

			mPK_text = (TextView) view.findViewById(R.id.pk_text);
			mBegin_PK_View = (Begin_PK_View) view.findViewById(R.id.pk);
			mBegin_PK_View.setOnAnimationListener(this);
		}

		pop.showAtLocation(mTitle, Gravity.BOTTOM, 0, 0);
		mBegin_PK_View.setImageView(img);
		mBegin_PK_View.rotateStart();

	}

	@Override
	public void onAnimationListener() {
		mPK_text.setVisibility(View.GONE);
		pop.dismiss();
		setUIFromPKResult(mNewPhotoPKRes);
	}

	@Override
	public void onRequest(final int result, final int requsetCode, int requestId, final Object obj) {
		switch (result) {
		case ErrorCode.CANCEL:
		case ErrorCode.NETWORK_ERROR:
		case ErrorCode.NETWORK_TIMEOUT:
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mBegin_PK_View.rotateStop();
					pop.dismiss();
					Toast.makeText(PKResultActivity.this, R.string.err_time_out, Toast.LENGTH_LONG).show();
				}
			});
			break;
		default:
			switch (requsetCode) {
			case RequestCode.PHOTO_PK:

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// On success the popup stays open; the score goes to the animation, and
						// onAnimationListener does the redraw. Every other result code stops the
						// spinner, closes the popup and sets RESULT_CANCELED, leaving the previous
						// result on screen.
						if (result == ErrorCode.REQUEST_SUCCESS && obj != null) {
							mNewPhotoPKRes = (PhotoPKRes) obj;
							final int pk_score = mNewPhotoPKRes.getPoint();
							// A negative score is shown as 0 in the animation, but mNewPhotoPKRes
							// keeps the raw value, so the redraw still takes the no-face path.
							if (pk_score >= 0) {
								mBegin_PK_View.setText(mNewPhotoPKRes.getPoint());
								mPK_text.setVisibility(View.VISIBLE);
							} else {
								mBegin_PK_View.setText(0);
								mPK_text.setVisibility(View.VISIBLE);
							}

						} else if (result == -557) {
							mBegin_PK_View.rotateStop();
							pop.dismiss();
							PKResultActivity.this.setResult(RESULT_CANCELED);
						} else if (result == ErrorCode.INTERFACE_INTERNAL_ERROR) {
							mBegin_PK_View.rotateStop();
							pop.dismiss();
							PKResultActivity.this.setResult(RESULT_CANCELED);
						} else {
							mBegin_PK_View.rotateStop();
							pop.dismiss();
							PKResultActivity.this.setResult(RESULT_CANCELED);
						}
					}
				});
				break;
			}
		}

	}

}
