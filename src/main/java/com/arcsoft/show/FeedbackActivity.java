package com.arcsoft.show;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.FeedBackParam;

/**
 * The feedback screen: sends the user's text and e-mail address through RPCClient.feedBack.
 */
public class FeedbackActivity extends BaseActivity implements RPCClient.OnRequestListener {
	private static final int DIALOG_LOADING = -100;
	private int mRequestId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.feedback_title));
		title.setTextColor(getResources().getColor(R.color.text_main));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = ((EditText) findViewById(R.id.feedback_content)).getText().toString().trim();
				if (content.length() == 0) {
					Utils.showTipInfo(FeedbackActivity.this, getString(R.string.feedback_content_hint));
					return;
				}
				if (!Utils.isNetworkConnect(FeedbackActivity.this)) {
					Utils.showError(FeedbackActivity.this, ErrorCode.NETWORK_ERROR);
					return;
				}
				FeedBackParam param = new FeedBackParam();
				param.setContent(content);
				param.setEmail(((EditText) findViewById(R.id.feedback_email)).getText().toString().trim());
				showDialog(DIALOG_LOADING);
				mRequestId = RPCClient.getInstance().feedBack(param, FeedbackActivity.this);
			}
		});
	}

	@Override
	public void onRequest(final int result, int requestCode, final int requestId, Object obj) {
		// mRequestId is set on the UI thread once the call that queued the request returns, and a
		// fast reply can come before that: the reply is compared on the UI thread, after it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result == ErrorCode.CANCEL || requestId != mRequestId) {
					return;
				}
				mRequestId = -1;
				removeDialog(DIALOG_LOADING);
				if (result == ErrorCode.REQUEST_SUCCESS) {
					Utils.showTipInfo(FeedbackActivity.this, getString(R.string.feedback_success));
					finish();
				} else {
					Utils.showError(FeedbackActivity.this, result);
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_LOADING) {
			return super.onCreateDialog(id);
		}
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				RPCClient.getInstance().cancel(mRequestId);
				mRequestId = -1;
			}
		});
		return dialog;
	}
}
