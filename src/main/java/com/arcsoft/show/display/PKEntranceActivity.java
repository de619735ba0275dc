/*
 * Runs the photo PK screen: four category icons for one photo, each enabled from the status list
 * passed in the intent. A click either reopens a stored result through showResult or sends a PK
 * request through pkNext, which shows a spinning popup. onRequest puts the returned point on that
 * popup, and onAnimationListener then copies the result into the matching status entry and opens
 * PKResultActivity. On return, onActivityResult re-enables the icon and merges any NEW_PK_RESULT.
 * mLastType (0=m, 1=x, 2=w, 3=l) and mPhotoPKRes are the shared state that ties these steps to one
 * category.
 */
package com.arcsoft.show.display;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.R;
import com.arcsoft.show.Utils;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RPCClient.OnRequestListener;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetPhotoPKValueRes;
import com.arcsoft.show.server.data.GetPhotoPKValueRes.PKStatusInfo;
import com.arcsoft.show.server.data.PhotoPKParam;
import com.arcsoft.show.server.data.PhotoPKRes;
import com.arcsoft.show.view.Begin_PK_View;
import com.arcsoft.show.view.Begin_PK_View.OnAnimationListener;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;

public class PKEntranceActivity extends BaseActivity implements
		OnClickListener, OnRequestListener, OnAnimationListener {

	private TextView mTitle;
	private PopupWindow pop;
	private GetPhotoPKValueRes mPhotoPKValueRes;
	/**
	 * Photo id from the intent, 0 when the extra is missing; it is sent with every request and
	 * passed to the result screen.
	 */
	private int mPhotoId;
	private String mPhotoPath;
	/**
	 * Index of the category last started or shown: 0 for m, 1 for x, 2 for w, 3 for l. Every
	 * switch below relies on this same mapping.
	 */
	private int mLastType;
	/**
	 * Id returned by RPCClient for the latest request, cancelled in onBackPressed.
	 */
	private int mRequestID;
	private TextView mPK_text;
	/**
	 * Latest result, either returned by the server, rebuilt from a stored status, or sent back by
	 * the result screen.
	 */
	private PhotoPKRes mPhotoPKRes;
	/**
	 * One status entry per category, filled by loadFromIntent and changed in place after each PK,
	 * so a later click sees the newest level and shows the stored result.
	 */
	private PKStatusInfo lastPKStatusInfo_X;
	private PKStatusInfo lastPKStatusInfo_M;
	private PKStatusInfo lastPKStatusInfo_W;
	private PKStatusInfo lastPKStatusInfo_L;

	private Begin_PK_View mBegin_PK_View;

	public static final String PHOTO_ID = "photo_id";
	public static final String PHOTO_PATH = "photo_path";
	public static final String GET_PHOTO_PK_VALUERES = "GetPhotoPKValueRes";
	
	/**
	 * Created on the main thread as a field, so it runs there. Message 0 does the same steps as
	 * onAnimationListener but also stops the rotation first.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mBegin_PK_View.rotateStop();
				pop.dismiss();
				Intent intent = new Intent(PKEntranceActivity.this,
						PKResultActivity.class);
				intent.putExtra("PK_PHOTO_ID", mPhotoId);
				intent.putExtra("PK_TYPE", mLastType);
				intent.putExtra("PK_RESULT", mPhotoPKRes);
				
				switch (mLastType) {
				case 0:
					lastPKStatusInfo_M.level = mPhotoPKRes.getLevel();
					lastPKStatusInfo_M.result = mPhotoPKRes.getPkresult();
					lastPKStatusInfo_M.point = String.valueOf(mPhotoPKRes
							.getPoint());
					break;
				case 1:
					lastPKStatusInfo_X.level = mPhotoPKRes.getLevel();
					lastPKStatusInfo_X.result = mPhotoPKRes.getPkresult();
					lastPKStatusInfo_X.point = String.valueOf(mPhotoPKRes
							.getPoint());
					break;
				case 2:
					lastPKStatusInfo_W.level = mPhotoPKRes.getLevel();
					lastPKStatusInfo_W.result = mPhotoPKRes.getPkresult();
					lastPKStatusInfo_W.point = String.valueOf(mPhotoPKRes
							.getPoint());
					break;
				case 3:
					lastPKStatusInfo_L.level = mPhotoPKRes.getLevel();
					lastPKStatusInfo_L.result = mPhotoPKRes.getPkresult();
					lastPKStatusInfo_L.point = String.valueOf(mPhotoPKRes
							.getPoint());
					break;
				}

				intent.putExtra("PHOTO_FILE_PATH", mPhotoPath);
				startActivityForResult(intent, 0);
				// Marks this screen's result as OK for its caller once a PK result has been shown.
				setResult(RESULT_OK);
				break;
			}
			super.handleMessage(msg);
		}

	};

	private void setTile() {
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setContentDescription("mTitle");
		mTitle.setText(getString(R.string.title_pk));
		mTitle.setTextColor(getResources().getColor(R.color.text_main));
		TextView back = (TextView) findViewById(R.id.btn_back);
		back.setContentDescription("back");
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reads the first four status entries, so the list must hold at least four. The first letter
	 * of each entry's type chooses the slot, and the icon is enabled only when next is exactly
	 * "1"; null or "0" disable it. An entry starting with any other letter leaves its slot unset.
	 */
	private void loadFromIntent() {
		mPhotoPKValueRes = (GetPhotoPKValueRes) getIntent().getSerializableExtra(
				GET_PHOTO_PK_VALUERES);
		for (int i = 0; i < 4; i++) {
			PKStatusInfo info = mPhotoPKValueRes.getPkstatus().get(i);
			switch (info.type.charAt(0)) {
			case 'm':
				lastPKStatusInfo_M = info;
				findViewById(R.id.ico_meng).setEnabled("1".equals(info.next));
				break;
			case 'x':
				lastPKStatusInfo_X = info;
				findViewById(R.id.ico_xie).setEnabled("1".equals(info.next));
				break;
			case 'w':
				lastPKStatusInfo_W = info;
				findViewById(R.id.ico_wang).setEnabled("1".equals(info.next));
				break;
			case 'l':
				lastPKStatusInfo_L = info;
				findViewById(R.id.ico_liang).setEnabled("1".equals(info.next));
				break;
			}
		}
	}

	private void setOnCLickListeners() {
		findViewById(R.id.ico_meng).setOnClickListener(this);
		findViewById(R.id.ico_meng).setContentDescription("ico_meng");
		findViewById(R.id.ico_wang).setOnClickListener(this);
		findViewById(R.id.ico_wang).setContentDescription("ico_wang");
		findViewById(R.id.ico_liang).setOnClickListener(this);
		findViewById(R.id.ico_liang).setContentDescription("ico_liang");
		findViewById(R.id.ico_xie).setOnClickListener(this);
		findViewById(R.id.ico_xie).setContentDescription("ico_xie");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.pk_entrance);
		mPhotoId = getIntent().getIntExtra(PHOTO_ID, 0);
		mPhotoPath = getIntent().getStringExtra(PHOTO_PATH);
		// The cache file is the directory plus "/", name and ".img". A missing extra is
		// concatenated as "null", giving ".../null.img".
		mPhotoPath = Common.SERVER_CACHE_DIR + "/" + mPhotoPath + ".img";
		// setTile must run before any popup is shown, because show_pking anchors the popup to
		// mTitle.
		setTile();
		loadFromIntent();
		setOnCLickListeners();
		FlurryAgent.logEvent("PK_V4.0");
	}

	/**
	 * Without a network, only a toast is shown and mLastType keeps its old value. Otherwise the
	 * request is sent, then the popup shows the category's image and mLastType records which
	 * status entry the result will update.
	 */
	private void pkNext(String type) {
		if (!Utils.isNetworkConnect(this)) {
			Toast.makeText(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} else {
			PhotoPKParam param = new PhotoPKParam();
			param.setId(mPhotoId);
			param.setType(type);
			mRequestID = RPCClient.getInstance().photoPK(param, this);

			switch (type.charAt(0)) {
			case 'm':
				show_pking(R.drawable.bg_meng);
				mLastType = 0;
				break;
			case 'x':
				show_pking(R.drawable.bg_xie);
				mLastType = 1;
				break;
			case 'w':
				show_pking(R.drawable.bg_wang);
				mLastType = 2;
				break;
			case 'l':
				show_pking(R.drawable.bg_liang);
				mLastType = 3;
				break;
			}
		}
	}

	/**
	 * Time of the last accepted click. Starting at 0 means the first click is always accepted.
	 */
	private long mLastClickTimePoint = 0L;

	@Override
	public void onClick(View v) {
		// Ignore clicks that follow the previous one within 750 ms
		long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
		// Example: clicks at 1000 and 1500 ms give 500 < 750, so the second is dropped and the
		// stored time stays 1000. A click at 1800 gives 800 and is accepted.
		if (mCurrentClickTimePoint - mLastClickTimePoint >= 750L) {
			mLastClickTimePoint = mCurrentClickTimePoint;
		} else {
			return;
		}
		switch (v.getId()) {
		case R.id.ico_meng:
			FlurryAgent.logEvent("PK_KA_V4.0");
			// A level other than null or "0" means this category already has a result, so it is
			// shown again without a new request.
			if (lastPKStatusInfo_M.level != null
					&& !lastPKStatusInfo_M.level.equals("0")) {
				showResult("m");
				return;
			}
			pkNext("m");
			break;
		case R.id.ico_xie:
			FlurryAgent.logEvent("PK_XE_V4.0");
			if (lastPKStatusInfo_X.level != null
					&& !lastPKStatusInfo_X.level.equals("0")) {
				showResult("x");
				return;
			}
			pkNext("x");
			break;
		case R.id.ico_wang:
			FlurryAgent.logEvent("PK_GG_V4.0");
			if (lastPKStatusInfo_W.level != null
					&& !lastPKStatusInfo_W.level.equals("0")) {
				showResult("w");
				return;
			}
			pkNext("w");
			break;
		case R.id.ico_liang:
			FlurryAgent.logEvent("PK_MM_V4.0");
			if (lastPKStatusInfo_L.level != null
					&& !lastPKStatusInfo_L.level.equals("0")) {
				showResult("l");
				return;
			}
			pkNext("l");
			break;
		}
	}

	/**
	 * Builds a result from a stored status. point must parse as an int: "12" gives 12, while null
	 * or non-numeric text throws NumberFormatException.
	 */
	private PhotoPKRes getPhotoPKRes(PKStatusInfo info) {
		PhotoPKRes res = new PhotoPKRes();
		res.setLevel(info.level);
		res.setPkresult(info.result);
		res.setPoint(Integer.parseInt(info.point));
		return res;
	}

	/**
	 * Opens the result screen without a server call. mLastType is set so that onActivityResult
	 * updates the icon of this category.
	 */
	private void showResult(String type) {
		Intent intent = new Intent(this, PKResultActivity.class);
		switch (type.charAt(0)) {
		case 'm':
			mLastType = 0;
			intent.putExtra("PK_TYPE", 0);
			intent.putExtra("PK_RESULT",
					getPhotoPKRes(lastPKStatusInfo_M));
			break;
		case 'x':
			mLastType = 1;
			intent.putExtra("PK_TYPE", 1);
			intent.putExtra("PK_RESULT",
					getPhotoPKRes(lastPKStatusInfo_X));
			break;
		case 'w':
			mLastType = 2;
			intent.putExtra("PK_TYPE", 2);
			intent.putExtra("PK_RESULT",
					getPhotoPKRes(lastPKStatusInfo_W));
			break;
		case 'l':
			mLastType = 3;
			intent.putExtra("PK_TYPE", 3);
			intent.putExtra("PK_RESULT",
					getPhotoPKRes(lastPKStatusInfo_L));
			break;
		}
		intent.putExtra("PK_PHOTO_ID", mPhotoId);
		intent.putExtra("PHOTO_FILE_PATH", mPhotoPath);
		// The shown result is the one onActivityResult applies to this type's icon on return.
		mPhotoPKRes = (PhotoPKRes) intent.getSerializableExtra("PK_RESULT");
		startActivityForResult(intent, 0);

	}

	/**
	 * Shows a full-screen popup that ignores outside touches but takes focus. Each call sets the
	 * category image and restarts the rotation.
	 */
	public void show_pking(int imageId) {
		// The popup is created once and reused for later PK requests
		if (pop == null) {
			LayoutInflater mLayoutInflater = LayoutInflater.from(this);
			View view = mLayoutInflater.inflate(R.layout.pop_pking, null);
			pop = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, false);
			pop.setAnimationStyle(R.style.Popup_rule_Animation);
			pop.setOutsideTouchable(false);
			pop.setFocusable(true);
			pop.update();
			mPK_text = (TextView) view.findViewById(R.id.pk_text);
			mBegin_PK_View = (Begin_PK_View) view.findViewById(R.id.pk);
			mBegin_PK_View.setOnAnimationListener(this);
		}
		pop.showAtLocation(mTitle, Gravity.BOTTOM, 0, 0);
		mBegin_PK_View.setImageView(imageId);
		mBegin_PK_View.rotateStart();
	}

	/**
	 * The callback may arrive off the UI thread, so every view change goes through runOnUiThread.
	 * Cancel, timeout and network errors close the popup with a timeout toast. Responses with
	 * other request codes are ignored.
	 */
	@Override
	public void onRequest(final int result, final int requestCode,
			int requestId, final Object obj) {
		if (result != ErrorCode.CANCEL && result != ErrorCode.NETWORK_TIMEOUT
				&& result != ErrorCode.NETWORK_ERROR) {
			switch (requestCode) {
			case RequestCode.PHOTO_PK:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On success the popup stays open. The point is drawn on the spinner, with
						// negatives drawn as 0 (a point of -3 shows 0). The popup closes later in
						// onAnimationListener.
						if (result == ErrorCode.REQUEST_SUCCESS && obj != null) {
							mPhotoPKRes = (PhotoPKRes) obj;
							if (mPhotoPKRes.getPoint() >= 0) {
								mBegin_PK_View
										.setText(mPhotoPKRes.getPoint());
								mPK_text.setVisibility(View.VISIBLE);
							} else {
								mBegin_PK_View.setText(0);
								mPK_text.setVisibility(View.VISIBLE);
							}
						} else if (result == -557) {
							mBegin_PK_View.rotateStop();
							pop.dismiss();
							setResult(RESULT_CANCELED);
						} else if (result == ErrorCode.INTERFACE_INTERNAL_ERROR) {
							mBegin_PK_View.rotateStop();
							pop.dismiss();
							setResult(RESULT_CANCELED);
						} else {
							mBegin_PK_View.rotateStop();
							pop.dismiss();
							setResult(RESULT_CANCELED);
						}
					}
				});
				break;
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBegin_PK_View.rotateStop();
					pop.dismiss();
					Toast.makeText(PKEntranceActivity.this,
							R.string.err_time_out, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * First sets the icon of mLastType from the result that was shown: enabled only when pkresult
	 * is "1" and level is not "3". Example: "1" and "2" enable it; "1" and "3" or a pkresult of
	 * "0" disable it. Without data the method stops there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(mPhotoPKRes != null)
		{
			switch (mLastType) {
			case 0:
				findViewById(R.id.ico_meng).setEnabled(
						mPhotoPKRes.getPkresult().equals("1")
						&& !mPhotoPKRes.getLevel().equals("3"));
				break;
			case 1:
				findViewById(R.id.ico_xie).setEnabled(
						mPhotoPKRes.getPkresult().equals("1")
						&& !mPhotoPKRes.getLevel().equals("3"));
				break;
			case 2:
				findViewById(R.id.ico_wang).setEnabled(
						mPhotoPKRes.getPkresult().equals("1")
						&& !mPhotoPKRes.getLevel().equals("3"));
				break;
			case 3:
				findViewById(R.id.ico_liang).setEnabled(
						mPhotoPKRes.getPkresult().equals("1")
						&& !mPhotoPKRes.getLevel().equals("3"));
				break;
			}
		}
		
		if (data == null) {
			return;
		}
		// A data intent without NEW_PK_RESULT sets mPhotoPKRes to null, so both blocks below are
		// skipped.
		mPhotoPKRes = (PhotoPKRes) data
				.getSerializableExtra("NEW_PK_RESULT");
		if (mPhotoPKRes != null) {
			switch (mLastType) {
			case 0:
				lastPKStatusInfo_M.level = mPhotoPKRes.getLevel();
				lastPKStatusInfo_M.result = mPhotoPKRes.getPkresult();
				lastPKStatusInfo_M.point = String.valueOf(mPhotoPKRes
						.getPoint());
				break;
			case 1:
				lastPKStatusInfo_X.level = mPhotoPKRes.getLevel();
				lastPKStatusInfo_X.result = mPhotoPKRes.getPkresult();
				lastPKStatusInfo_X.point = String.valueOf(mPhotoPKRes
						.getPoint());
				break;
			case 2:
				lastPKStatusInfo_W.level = mPhotoPKRes.getLevel();
				lastPKStatusInfo_W.result = mPhotoPKRes.getPkresult();
				lastPKStatusInfo_W.point = String.valueOf(mPhotoPKRes
						.getPoint());
				break;
			case 3:
				lastPKStatusInfo_L.level = mPhotoPKRes.getLevel();
				lastPKStatusInfo_L.result = mPhotoPKRes.getPkresult();
				lastPKStatusInfo_L.point = String.valueOf(mPhotoPKRes
						.getPoint());
				break;
			}
		}
		
		if(mPhotoPKRes != null)
		{
			switch (mLastType) {
			case 0:
				// Same rule as the first block written the other way round: false when pkresult is
				// not "1" or level is "3", otherwise true. It applies the returned result to the
				// icon.
				findViewById(R.id.ico_meng).setEnabled(
						!mPhotoPKRes.getPkresult().equals("1")
						|| mPhotoPKRes.getLevel().equals("3")?false:true);
				break;
			case 1:
				findViewById(R.id.ico_xie).setEnabled(
						!mPhotoPKRes.getPkresult().equals("1")
						|| mPhotoPKRes.getLevel().equals("3")?false:true);
				break;
			case 2:
				findViewById(R.id.ico_wang).setEnabled(
						!mPhotoPKRes.getPkresult().equals("1")
						|| mPhotoPKRes.getLevel().equals("3")?false:true);
				break;
			case 3:
				findViewById(R.id.ico_liang).setEnabled(
						!mPhotoPKRes.getPkresult().equals("1")
						|| mPhotoPKRes.getLevel().equals("3")?false:true);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels the last request id, which is 0 if no request was ever sent, so a late response
		// does not act on a closed screen.
		RPCClient.getInstance().cancel(mRequestID);
		super.onBackPressed();
	}

	@Override
	public void onAnimationListener() {
		mPK_text.setVisibility(View.GONE);
		pop.dismiss();

		Intent intent = new Intent(PKEntranceActivity.this,
				PKResultActivity.class);
		intent.putExtra("PK_PHOTO_ID", mPhotoId);
		intent.putExtra("PK_TYPE", mLastType);
		intent.putExtra("PK_RESULT", mPhotoPKRes);

		switch (mLastType) {
		case 0:
			lastPKStatusInfo_M.level = mPhotoPKRes.getLevel();
			lastPKStatusInfo_M.result = mPhotoPKRes.getPkresult();
			lastPKStatusInfo_M.point = String.valueOf(mPhotoPKRes.getPoint());
			break;
		case 1:
			lastPKStatusInfo_X.level = mPhotoPKRes.getLevel();
			lastPKStatusInfo_X.result = mPhotoPKRes.getPkresult();
			lastPKStatusInfo_X.point = String.valueOf(mPhotoPKRes.getPoint());
			break;
		case 2:
			lastPKStatusInfo_W.level = mPhotoPKRes.getLevel();
			lastPKStatusInfo_W.result = mPhotoPKRes.getPkresult();
			lastPKStatusInfo_W.point = String.valueOf(mPhotoPKRes.getPoint());
			break;
		case 3:
			lastPKStatusInfo_L.level = mPhotoPKRes.getLevel();
			lastPKStatusInfo_L.result = mPhotoPKRes.getPkresult();
			lastPKStatusInfo_L.point = String.valueOf(mPhotoPKRes.getPoint());
			break;
		}

		intent.putExtra("PHOTO_FILE_PATH", mPhotoPath);
		startActivityForResult(intent, 0);
		setResult(RESULT_OK);
	}
}
