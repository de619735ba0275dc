/*
 * Lets the user choose male or female and, only when the choice differs from the one loaded from
 * Config, sends a profile update carrying the new sex code with every other stored profile field
 * copied unchanged. Two clickable layouts act as a radio pair over two check boxes. OK shows a
 * cancellable progress dialog whose cancel aborts the request by id. On success a tip is shown and
 * RESULT_OK returned; network errors are reported; back returns RESULT_CANCELED.
 */
package com.arcsoft.show;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.UpdateUserProfileParam;
import com.arcsoft.show.server.data.UserInfo;

public class ChangeSexActivity extends BaseActivity implements View.OnClickListener, RPCClient.OnRequestListener, DialogInterface.OnCancelListener {
	
	private ProgressDialog dialog;
	/**
	 * Id returned by updateUserProfile, kept so onCancel can abort that request.
	 */
	private int mRequestId;
	/**
	 * Selection loaded at start; OK compares mCurrentSelection against it to skip an unchanged
	 * choice.
	 */
	private int mSourceSelection = R.id.layout_check_female;
	private int mCurrentSelection = R.id.layout_check_female;
	
	private void setTitleBar() {
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getString(R.string.change_sex));
		title.setTextColor(getResources().getColor(R.color.text_main));
	}
	
	private void setListeners() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.layout_check_male).setOnClickListener(this);
		findViewById(R.id.layout_check_female).setOnClickListener(this);
	}
	
	private void setProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(this);
	}

	private void setSelection() {
		Config config = Config.getInstance();
		UserInfo user = config.getUserInfo();
		// "1" counts as male; null or any other value selects female.
		if (user.mSex != null && user.mSex.equals("1")) {
			// Reuses the click handler to set both check boxes, then fixes both fields to the same
			// layout so nothing counts as changed.
			onClick(findViewById(R.id.layout_check_male));
			mSourceSelection = R.id.layout_check_male;
			mCurrentSelection = R.id.layout_check_male;
		} else {
			onClick(findViewById(R.id.layout_check_female));
			mSourceSelection = R.id.layout_check_female;
			mCurrentSelection = R.id.layout_check_female;
		}
	}
	
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.change_sex);
	    
	    setTitleBar();
	    setListeners();
	    setProgressDialog();
	    setSelection();
	  }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_ok:
			{
				// Nothing changed: leaves like back, with RESULT_CANCELED and no request.
				if (mCurrentSelection == mSourceSelection) {
					onBackPressed();
					break;
				}
				
				UpdateUserProfileParam param = new UpdateUserProfileParam();
				Config config = Config.getInstance();
				UserInfo user = config.getUserInfo();
				param.setUserid(user.mUserID);
				param.setUsername(user.mUserName);
				param.setAccessToken(user.mAccessToken);
				// Sent as "1" when the male box is checked, otherwise "0".
				param.setSex(((CheckBox)findViewById(R.id.cbx_check_male)).isChecked()? "1" : "0");
				param.setCountry(user.mCountry);
				param.setState(user.mState);
				param.setCity(user.mCity);
				param.setRegion(user.mRegion);
				param.setAddress(user.mAddress);
				param.setZipcode(user.mZipcode);
				param.setMoblie(user.mMoblie);
				param.setBirthday(user.mBirthday);
				param.setQQ(user.mQQ);
				
				// onRequest may arrive off the UI thread, which is why its UI work goes through
				// runOnUiThread.
				mRequestId = RPCClient.getInstance().updateUserProfile(param, this);
				dialog.show();
			}
			break;
		case R.id.layout_check_male:
			((CheckBox)findViewById(R.id.cbx_check_male)).setChecked(true); 
			((CheckBox)findViewById(R.id.cbx_check_female)).setChecked(false);
			mCurrentSelection = R.id.layout_check_male;
			break;
		case R.id.layout_check_female:
			((CheckBox)findViewById(R.id.cbx_check_male)).setChecked(false); 
			((CheckBox)findViewById(R.id.cbx_check_female)).setChecked(true);
			mCurrentSelection = R.id.layout_check_female;
			break;
		}
		
	}

	@Override
	public void onRequest(final int result, int requestCode, int requestId, Object obj) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		switch (result) {
			case ErrorCode.NETWORK_ERROR:
			case ErrorCode.NETWORK_TIMEOUT:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showError(ChangeSexActivity.this, result);
					}
				});
				break;

			case ErrorCode.REQUEST_SUCCESS:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Utils.showTipInfo(ChangeSexActivity.this, getString(R.string.info_update_success));
						
						setResult(RESULT_OK);
						finish();
					}
				});
				break;
				
			// Other result codes only dismiss the progress dialog; the screen stays open with no
			// message.
			default:
				break;
		}
			
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The parameter shadows the field; this dismisses the dialog being cancelled.
		dialog.dismiss();
		
		RPCClient.getInstance().cancel(mRequestId);
	}
	
	@Override
	public void onBackPressed() {
		// Set before super, which finishes the activity and delivers the result.
		setResult(RESULT_CANCELED);
	
		super.onBackPressed();
	}
}
