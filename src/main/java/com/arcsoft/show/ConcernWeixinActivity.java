/*
 * Shows a back button, a hint rendered from HTML and a button that opens the WeChat app through
 * its SDK once a network connection and an installed client are confirmed.
 */
package com.arcsoft.show;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ConcernWeixinActivity extends BaseActivity implements OnClickListener{
	
	private void setTitleBar() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.setting));
		title.setTextColor(getResources().getColor(R.color.text_main));

		TextView back = (TextView) findViewById(R.id.btn_back);
		back.setOnClickListener(this);
	}

	private void setHintText(){
		String string=getString(R.string.hint_concern_weixin);
		TextView txtConcern=(TextView)findViewById(R.id.txt_concern);
		// Html.fromHtml renders markup tags in the string resource as styled text.
		txtConcern.setText(Html.fromHtml(string));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.concern_weixin);
		
		setTitleBar();
		setHintText();
		findViewById(R.id.btn_go_weixin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_go_weixin:
			// Logged on every tap, before the network check, so attempts without a connection are
			// recorded too.
			FlurryAgent.logEvent("WeiXinAPP_v3.0");		
			if(!Utils.isNetworkConnect(this)){
				Toast.makeText(this, R.string.err_network, Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The API object is created on each tap; if the client is missing, a toast is shown
			// instead.
			IWXAPI api=WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
			if(api.isWXAppInstalled()){
				api.openWXApp();
			}else{
				Toast.makeText(this, R.string.no_weixin_message, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
