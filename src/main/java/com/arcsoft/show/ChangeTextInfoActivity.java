/*
 * Edits one profile field, chosen by an int intent extra under REQUEST_TYPE_KEY: the nick name,
 * mobile number or QQ number. onCreate reads that type first, and each later setup step switches
 * on it to set the title, hint, length cap, keyboard, input filter and starting text from the
 * cached user info. Pressing OK with changed, valid text copies the whole cached profile into an
 * update request, replaces the one edited field and sends it through RPCClient behind a cancelable
 * progress dialog. The request id is kept so that cancelling the dialog can cancel the call;
 * success finishes with RESULT_OK, while going back reports RESULT_CANCELED.
 */
package com.arcsoft.show;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RPCClient.OnRequestListener;
import com.arcsoft.show.server.data.UpdateUserProfileParam;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.utils.PxDpTransformer;

public class ChangeTextInfoActivity extends BaseActivity implements OnClickListener,OnCancelListener, OnRequestListener {

	public static final String REQUEST_TYPE_KEY="REQUEST_TYPE_KEY";
	
	public static final int REQ_CHANGE_NICK_NAME=1;
	public static final int REQ_CHANGE_MOBILE_NUM=2;
	public static final int REQ_CHANGE_QQ_NUM=3;
	
	private ProgressDialog dialog;
	/**
	 * Stays -1 when the extra is missing or unknown; then no switch below matches, so no title,
	 * hint or filter is set, the cap stays 18 and checkText passes.
	 */
	private int mRequestType=-1;
	private String mSourceText=null;
	/**
	 * Character cap read by the input filters each time they run and shown as the denominator of
	 * the counter.
	 */
	private int maxTextLength=18;
	
	/**
	 * Id returned by RPCClient for the pending update, passed to cancel() when the progress dialog
	 * is cancelled.
	 */
	private int mRequestID=-1;
	
	private void setRequestType(){
		mRequestType=getIntent().getIntExtra(REQUEST_TYPE_KEY, -1);
	}
	
	private void setTitleBar(){
		TextView title=(TextView)findViewById(R.id.title);
		title.setTextColor(getResources().getColor(R.color.text_main));
	}
	
	private void setListeners(){
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}
	
	private void setTitleText(){
		switch(mRequestType){
		case REQ_CHANGE_NICK_NAME:
			((TextView)findViewById(R.id.title)).setText(R.string.change_nick_name);
			break;
		case REQ_CHANGE_MOBILE_NUM:
			((TextView)findViewById(R.id.title)).setText(R.string.change_mobile);
			break;
		case REQ_CHANGE_QQ_NUM:
			((TextView)findViewById(R.id.title)).setText(R.string.change_qq);
			break;
		}
	}
	
	private void setHintText(){
		switch(mRequestType){
		case REQ_CHANGE_NICK_NAME:
			((EditText)findViewById(R.id.txt_text)).setHint(R.string.input_nick_name);
			break;
		case REQ_CHANGE_MOBILE_NUM:
			((EditText)findViewById(R.id.txt_text)).setHint(R.string.input_phone_number);
			break;
		case REQ_CHANGE_QQ_NUM:
			((EditText)findViewById(R.id.txt_text)).setHint(R.string.input_qq_number);
			break;
		}
	}
	
	/**
	 * Must run before setInputFilter and setSourceText, because the filters and the counter read
	 * maxTextLength as soon as the loaded text is set.
	 */
	private void setTextLengthRestriction(){
		switch(mRequestType){
		case REQ_CHANGE_NICK_NAME:
			maxTextLength=18;
			break;
		case REQ_CHANGE_MOBILE_NUM:
			maxTextLength=11;
			break;
		case REQ_CHANGE_QQ_NUM:
			maxTextLength=11;
			break;
		}
	}
	
	private void setKeyboardType(){
		switch(mRequestType){
		case REQ_CHANGE_MOBILE_NUM:
			((EditText)findViewById(R.id.txt_text)).setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case REQ_CHANGE_QQ_NUM:
			((EditText)findViewById(R.id.txt_text)).setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		}
	}
	
	private void setInputFilter(){
		InputFilter[] filters=new InputFilter[1];
		switch(mRequestType){
		case REQ_CHANGE_NICK_NAME:
			//限制输入到最大字数
			filters[0]=new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
			
				// Adds the inserted text to the current length, less the range it replaces.
				// Returning "" drops the insertion and null accepts it unchanged.
				int length=source.length()+
						               	   ((EditText)ChangeTextInfoActivity.this.findViewById(R.id.txt_text)).length()-(dend-dstart);
				// Example: with 17 characters in the field, pasting 2 more gives 2+17-0=19 > 18,
				// so the whole paste is dropped rather than cut to fit.
				if(length>ChangeTextInfoActivity.this.maxTextLength){
					return "";
				}
				
				return null;
			}
			
			};
			((EditText)findViewById(R.id.txt_text)).setFilters(filters);
			
			break;
		case REQ_CHANGE_MOBILE_NUM:
		case REQ_CHANGE_QQ_NUM:
			//限制只能输入数字,且限制最大长度
			filters[0]=new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
			
				// An empty source, as sent for deletions, leaves isAllNums true, so deletions pass
				// whenever the remaining length fits.
				boolean isAllNums=true;
				for(int i=0;i<source.length();i++){
					char c=source.charAt(i);
					if(c<'0' || c>'9'){
						isAllNums=false;
						break;
					}
				}
				
				int length=source.length()+
		               	           ((EditText)ChangeTextInfoActivity.this.findViewById(R.id.txt_text)).length()-(dend-dstart);
				
				// Any non-digit rejects the whole inserted chunk, so pasting "12a" inserts
				// nothing; an all-digit chunk is also rejected if it would push the field past 11
				// characters.
				if(isAllNums && length<=ChangeTextInfoActivity.this.maxTextLength){
					return null;
				}else{
					return "";
				}
		}};
		((EditText)findViewById(R.id.txt_text)).setFilters(filters);
			
			break;
		}
	}
	
	private void setOnTextChangeListener(){
		((EditText)findViewById(R.id.txt_text)).addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the current length over the cap, e.g. "5/18"; the setText in
				// setSourceText also fires this watcher, so the counter starts from the loaded
				// value.
				int currentCount=s.length();
				String charCountHint=String.valueOf(currentCount)+"/"+String.valueOf(maxTextLength);
				((TextView)findViewById(R.id.char_count_hint)).setText(charCountHint);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
		});
	}
	
	private void setSourceText(){
		switch(mRequestType){
		case REQ_CHANGE_NICK_NAME:
			mSourceText=Config.getInstance().getUserInfo().mUserName;
			break;
		case REQ_CHANGE_MOBILE_NUM:
			mSourceText=Config.getInstance().getUserInfo().mMoblie;
			break;
		case REQ_CHANGE_QQ_NUM:
			mSourceText=Config.getInstance().getUserInfo().mQQ;
			break;
		}
		
		//limit the source text to at most 18 characters
		if(mSourceText!=null && mSourceText.length()>18){
			mSourceText=mSourceText.substring(0, 18);
		}
		
		((EditText)findViewById(R.id.txt_text)).setText(mSourceText);
		
		// setText above goes through the input filters, which can reject the whole value, for
		// example a stored 12-digit number against the cap of 11, leaving the field shorter than
		// mSourceText; setSelection would then be out of range, and the empty catch ignores that.
		if(mSourceText!=null && !mSourceText.equals("")){
			try{
			((EditText)findViewById(R.id.txt_text)).setSelection(mSourceText.length());
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Built once and reused for every submit; back cancels it and calls onCancel, while touches
	 * outside it do not.
	 */
	private void setProgressDialog(){
		dialog = new ProgressDialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_text_info);
		setRequestType();
		setTitleBar();
		setListeners();
		setTitleText();
		setHintText();
		setTextLengthRestriction();
		setKeyboardType();
		setInputFilter();
		setOnTextChangeListener();
		// The filters and the watcher are attached before this call, so the loaded text passes
		// through them and sets the counter.
		setSourceText();
		setProgressDialog();
	}
	
	//特别处理对齐在edittext下面，由于系统Toast本身显示时无法控制其大小，所以此处用Toast的一个
	//小特性，让它对齐弹出来
	private void showToastHint(String text){
		Toast toast=Toast.makeText(this, text, Toast.LENGTH_SHORT);
		
		View v=findViewById(R.id.txt_text);
		// Bottom edge of the text field relative to its parent; the toast is placed 10dp below
		// that, measured from the top because of the TOP gravity.
		int top=v.getTop()+v.getHeight();
		int y=top+PxDpTransformer.dip2px(this, 10.0f);
		toast.setGravity(Gravity.TOP, -1, y);
		
		toast.show();
	}
	
	private void showToastHint(int stringId){
		String text=getString(stringId);
		showToastHint(text);
	}
	
	/**
	 * Nick names must be 2 to 18 characters, and the mobile and QQ checks are delegated to Utils;
	 * a failure shows a toast under the field and returns false so nothing is uploaded.
	 */
	private boolean checkText(){
		String text=((EditText)findViewById(R.id.txt_text)).getText().toString();
		switch(mRequestType){
		case REQ_CHANGE_NICK_NAME:
			if(text.length()<2 || text.length()>18){
				showToastHint(R.string.input_nick_name_err);
				return false;
			}
			break;
		case REQ_CHANGE_MOBILE_NUM:
			if(!Utils.isValidMobile(text)){
				showToastHint(R.string.input_phone_number_err);
				return false;
			}
			break;
		case REQ_CHANGE_QQ_NUM:
			if(!Utils.isValidQQ(text)){
				showToastHint(R.string.input_qq_number_err);
				return false;
			}
			break;
		}
		
		return true;
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_ok:
			// Unchanged text skips the server call and goes back with RESULT_CANCELED. The
			// comparison is against mSourceText after its 18-character cut, and a null mSourceText
			// never equals the field text, so that case always goes through checkText.
			if(!((EditText)findViewById(R.id.txt_text)).getText().toString().equals(mSourceText)){
				boolean result=checkText();
				if(result){
					setDataToServer();
				}
			}else{
				onBackPressed();
			}
			break;
		case R.id.btn_clear_text:
			((EditText)findViewById(R.id.txt_text)).setText("");
			break;
		}
	}
	
	private void setDataToServer(){
		UpdateUserProfileParam param=new UpdateUserProfileParam();

		Config config=Config.getInstance();
		UserInfo info=config.getUserInfo();
		
		// Every field is copied from the cached UserInfo so the request carries the full profile;
		// the switch below replaces only the edited field.
		param.setUserid(info.mUserID);
		param.setUsername(info.mUserName);
        param.setAccessToken(info.mAccessToken);
        param.setSex(info.mSex);
        param.setCountry(info.mCountry);
        param.setState(info.mState);
        param.setCity(info.mCity);
        param.setRegion(info.mRegion);
        param.setAddress(info.mAddress);
        param.setZipcode(info.mZipcode);
        param.setMoblie(info.mMoblie);
        param.setBirthday(info.mBirthday);
        param.setQQ(info.mQQ);
        
        switch(mRequestType){
		case REQ_CHANGE_NICK_NAME:
			param.setUsername(((EditText)findViewById(R.id.txt_text)).getText().toString());
			break;
		case REQ_CHANGE_MOBILE_NUM:
			param.setMoblie(((EditText)findViewById(R.id.txt_text)).getText().toString());
			break;
		case REQ_CHANGE_QQ_NUM:
			param.setQQ(((EditText)findViewById(R.id.txt_text)).getText().toString());
			break;
		}
        
        // Because the dialog is shown before the call, any callback finds it showing and can
        // dismiss it; the returned id is kept for onCancel.
        dialog.show();
        mRequestID=RPCClient.getInstance().updateUserProfile(param, this);
	}
	
	@Override
	public void onRequest(final int result, int requestCode, int requestId,
			Object obj) {
		// The dialog is dismissed for every result, including results the switch does not handle,
		// which cause nothing else.
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		
		switch(result){
		case ErrorCode.NETWORK_ERROR:
		case ErrorCode.NETWORK_TIMEOUT:
			// runOnUiThread runs the error display on the UI thread, posting it there when the
			// callback arrives on another thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Utils.showError(ChangeTextInfoActivity.this, result);
				}
			});
			break;
		case ErrorCode.REQUEST_SUCCESS:
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Utils.showTipInfo(ChangeTextInfoActivity.this, 
							getString(R.string.info_update_success));
					
					// The caller learns of the change only through RESULT_OK; the cached UserInfo
					// is not updated here.
					ChangeTextInfoActivity.this.setResult(RESULT_OK);
					ChangeTextInfoActivity.this.finish();
					
				}
			});
			break;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The parameter hides the dialog field; the pending RPC is cancelled by the id saved in
		// setDataToServer.
		dialog.dismiss();
		RPCClient.getInstance().cancel(mRequestID);
	}
	
	@Override
	public void onBackPressed(){
		// The back button and an OK press on unchanged text both end here, so the caller sees
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
