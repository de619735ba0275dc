/*
 * Lets the user link or unlink four social accounts, keyed "sina", "tencent", "qzone" and
 * "renren", through the shared Share instance. Each row has a button and a name label: onResume
 * rebuilds every row from Share's stored state, and a click either starts an OAuth bind or unbinds
 * at once. Bind results come back through mBindListener, which posts a Message to
 * mTextUpdateHandle so that views change only inside the handler. The dialog with id 17 is built
 * in onCreateDialog and removed whenever the handler runs.
 */
package com.arcsoft.show;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.sns.Share;
import com.arcsoft.show.sns.ShareOauthListener;

/**
 * 社交平台设置
 * */
public class SnsSettingActivity extends BaseActivity {

	private static final String TAG = "SnsSettingActivity";
	
	private Button mSinaBind;
	private Button mTencentBind;
	private Button mQzoneBind;
	private Button mRenrenBind;


	private TextView mSinaName;
	private TextView mTencentName;
	private TextView mQzoneName;
	private TextView mRenrenName;
	


	private Share mShare;

	private ShareOauthListener mBindListener;

	/**
	 * Message codes for mTextUpdateHandle; codes 1 to 4 each pick one platform row to switch to
	 * the bound state.
	 */
	private static final int UPDATE_SINA_TITLE = 1;
	private static final int UPDATE_TENCENT_TITLE = 2;
	private static final int UPDATE_QZONE_TITLE = 3;
	private static final int UPDATE_RENREN_TITLE = 4;
	private static final int CONNECT_TIME_OUT = 5;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_setting);
		
	
			// Share is fetched with the application context, so it is not tied to this activity's
			// lifetime; onDestroy still has to unregister its receivers.
			mShare = Share.getInstance(getApplicationContext());
		

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.sns));
		title.setTextColor(getResources().getColor(R.color.text_main));

		TextView back = (TextView) findViewById(R.id.btn_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// initViews must run here, before onResume, because initBindingStates reads the buttons
		// and labels that it looks up.
		initViews();

	}

	@Override
	public void onDestroy() {
		if(mShare != null)
			mShare.unregisterKongJianReceivers();
		super.onDestroy();
		
	}

	/**
	 * The four click handlers read mBindListener and the name labels only when clicked, so
	 * assigning those fields later in this method is fine.
	 */
	private void initViews() {
		mSinaBind = (Button) findViewById(R.id.sns_sina_bind);
		mSinaBind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A bound account is unbound without a network check, and its row resets right
				// away; binding needs the network and updates the row only once OAuth completes.
				if (!mShare.isSnsBind("sina")) {
					if (!Utils.isNetworkConnect(SnsSettingActivity.this)){
						Utils.showError(SnsSettingActivity.this, ErrorCode.NETWORK_ERROR);
						return;
					}
					// snsBind gets this activity and mBindListener; the result arrives later
					// through onOauthComplete or onOauthError.
					mShare.snsBind(SnsSettingActivity.this, "sina", mBindListener);
				} else {
					mShare.snsUnBind("sina");
					mSinaBind.setText(R.string.sns_bind);
					mSinaName.setVisibility(View.GONE);
				}
			}
		});

		mTencentBind = (Button) findViewById(R.id.sns_tencent_bind);
		mTencentBind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mShare.isSnsBind("tencent")) {
					if (!Utils.isNetworkConnect(SnsSettingActivity.this)){
						Utils.showError(SnsSettingActivity.this, ErrorCode.NETWORK_ERROR);
						return;
					}
					mShare.snsBind(SnsSettingActivity.this, "tencent", mBindListener);
				} else {
					mShare.snsUnBind("tencent");
					mTencentBind.setText(R.string.sns_bind);
					mTencentName.setVisibility(View.GONE);
				}
			}
		});

		mQzoneBind = (Button) findViewById(R.id.sns_qzone_bind);
		mQzoneBind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mShare.isSnsBind("qzone")) {
					if (!Utils.isNetworkConnect(SnsSettingActivity.this)){
						Utils.showError(SnsSettingActivity.this, ErrorCode.NETWORK_ERROR);
						return;
					}
					mShare.snsBind(SnsSettingActivity.this, "qzone", mBindListener);
				} else {
					mShare.snsUnBind("qzone");
					mQzoneBind.setText(R.string.sns_bind);
					mQzoneName.setVisibility(View.GONE);
				}
			}
		});
		mRenrenBind = (Button) findViewById(R.id.sns_renren_bind);
		mRenrenBind.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!mShare.isSnsBind("renren")) {
					if (!Utils.isNetworkConnect(SnsSettingActivity.this)){
						Utils.showError(SnsSettingActivity.this, ErrorCode.NETWORK_ERROR);
						return;
					}
					mShare.snsBind(SnsSettingActivity.this, "renren", mBindListener);
				} else {
					mShare.snsUnBind("renren");
					mRenrenBind.setText(R.string.sns_bind);
					mRenrenName.setVisibility(View.GONE);
				}
			}
		});

		mSinaName = (TextView) findViewById(R.id.sns_sina_name);
		mTencentName = (TextView) findViewById(R.id.sns_tencent_name);
		mQzoneName = (TextView) findViewById(R.id.sns_qzone_name);
		mRenrenName = (TextView) findViewById(R.id.sns_renren_name);


		// Every callback only posts a Message and never touches a view, so the handler does the UI
		// work on the thread that created it.
		mBindListener = new ShareOauthListener() {

			@Override
			public void onOauthComplete(String mTag, Bundle mValues) {
				// A tag matching none of the four names leaves what at 0; the handler then only
				// removes dialog 17 and changes no row.
				int what = 0;
				if(mTag.equals("sina")){
					what = UPDATE_SINA_TITLE;
				}
				if(mTag.equals("tencent")){
					what = UPDATE_TENCENT_TITLE;
				}
				if(mTag.equals("qzone")){
					what = UPDATE_QZONE_TITLE;
				}
				if(mTag.equals("renren")){
					what = UPDATE_RENREN_TITLE;
				}

				Message message = Message.obtain();
				message.what = what;
				// The "user" string from the OAuth result becomes the label text, for example
				// "alice" for tag "tencent" gives what 2 and shows "alice" under the Tencent
				// button.
				message.obj = mValues.getString("user");
				mTextUpdateHandle.sendMessage(message);

			}

			@Override
			public void onOauthError(String mTag, String mError) {
				Message message = Message.obtain();
				// Any OAuth error is sent as CONNECT_TIME_OUT whatever its tag or text.
				message.what = CONNECT_TIME_OUT;
				mTextUpdateHandle.sendMessage(message);
			}

			@Override
			public void onOauthCancel(String mTag, Bundle mValues) {
			}

		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running on every resume picks up binding changes made while another screen was in front.
		initBindingStates();
	}

	/**
	 * 初始化绑定的用户名
	 */
	private void initBindingStates() {
		// Bound rows show the unbind text and the stored user name; unbound rows show the bind
		// text and hide the label.
		if (mShare.isSnsBind("sina")) {
			mSinaBind.setText(R.string.sns_unbind);
			
			mSinaName.setVisibility(View.VISIBLE);
			mSinaName.setText(mShare.getSnsUser("sina"));
		} else {
			mSinaBind.setText(R.string.sns_bind);
			mSinaName.setVisibility(View.GONE);
		}


		if (mShare.isSnsBind("tencent")) {
			mTencentBind.setText(R.string.sns_unbind);
			
			mTencentName.setVisibility(View.VISIBLE);
			mTencentName.setText(mShare.getSnsUser("tencent"));
		} else {
			mTencentBind.setText(R.string.sns_bind);
			mTencentName.setVisibility(View.GONE);
		}


		if (mShare.isSnsBind("qzone")) {
			mQzoneBind.setText(R.string.sns_unbind);
			
			mQzoneName.setVisibility(View.VISIBLE);
			mQzoneName.setText(mShare.getSnsUser("qzone"));
		} else {
			mQzoneBind.setText(R.string.sns_bind);
			mQzoneName.setVisibility(View.GONE);
		}
		if (mShare.isSnsBind("renren")) {
			mRenrenBind.setText(R.string.sns_unbind);
			
			mRenrenName.setVisibility(View.VISIBLE);
			mRenrenName.setText(mShare.getSnsUser("renren"));
		} else {
			mRenrenBind.setText(R.string.sns_bind);
			mRenrenName.setVisibility(View.GONE);
		}
		
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to Share, whatever its request code; super is not called.
		if(mShare != null)
			mShare.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		// Id 17 is an indeterminate loading dialog. Back can cancel it, but a touch outside
		// cannot, and the handler removes it by the same id.
		case 17:
			dialog = new ProgressDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			((ProgressDialog)dialog).setMessage(getString(R.string.loading));
			((ProgressDialog)dialog).setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


	/**
	 * Created as a field initializer during construction, so handleMessage runs on the thread that
	 * built the activity.
	 */
	Handler mTextUpdateHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The loading dialog is removed first for every message, including errors and an
			// unmatched code of 0.
			removeDialog(17);
			if(msg.what == UPDATE_SINA_TITLE){
				mSinaBind.setText(R.string.sns_unbind);
				mSinaName.setVisibility(View.VISIBLE);
				mSinaName.setText((CharSequence) msg.obj);
			}
			if(msg.what == UPDATE_TENCENT_TITLE){
				mTencentBind.setText(R.string.sns_unbind);
				mTencentName.setVisibility(View.VISIBLE);
				mTencentName.setText((CharSequence) msg.obj);
			}
			if(msg.what == UPDATE_QZONE_TITLE){
				mQzoneBind.setText(R.string.sns_unbind);
				mQzoneName.setVisibility(View.VISIBLE);
				mQzoneName.setText((CharSequence) msg.obj);
			}
			if (msg.what == UPDATE_RENREN_TITLE){
				mRenrenBind.setText(R.string.sns_unbind);
				mRenrenName.setVisibility(View.VISIBLE);
				mRenrenName.setText((CharSequence) msg.obj);
			} 
			if (msg.what == CONNECT_TIME_OUT){
				
			}
		}
	};

}
