package com.arcsoft.show;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.display.VoteActivity;
import com.arcsoft.show.utils.MathUtils;

import java.util.Locale;

/**
 * 内置的Webview
 * 
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class WebActivity extends BaseActivity implements DownloadListener {
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);

		Intent intent = getIntent();
		final String strURL = intent.getStringExtra("URL");
		final String titlestr = intent.getStringExtra("TITLE");
		final String strURL2 = intent.getStringExtra("URL2");
		final String titlestr2 = intent.getStringExtra("TITLE2");


		final FrameLayout flWebGroup = (FrameLayout) findViewById(R.id.flWebGroup);
		flWebGroup.setVisibility(View.GONE);
		// The extra frame is shown only when both the URL and TITLE extras match one fixed address
		// and the weibo string resource.
		if(strURL != null && titlestr != null && strURL.equals("http://weibo.example/showaccount") && titlestr.equals(getString(R.string.weibo))) {
			flWebGroup.setVisibility(View.VISIBLE);
		}
		

		TextView btnClose = (TextView) findViewById(R.id.btn_web_close);
		final ImageView btnBackward = (ImageView) findViewById(R.id.btn_web_backward);
		final ImageView btnForward = (ImageView) findViewById(R.id.btn_web_forward);
		ImageView btnRefresh = (ImageView) findViewById(R.id.btn_web_refresh);

		// Back and forward start disabled; onPageFinished enables them from the WebView's history.
		btnBackward.setEnabled(false);
		btnForward.setEnabled(false);

		mWebView = (WebView) findViewById(R.id.webViewMessage);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setDownloadListener(this);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = true;
				// The custom-scheme test and the id parsing both work on the lower-cased address.
				String str = url.toLowerCase(Locale.getDefault());
				if (str != null && str.startsWith("mzshow://")) {
					int index = str.indexOf('=');
					int photo_id = MathUtils.parseInt(str.substring(index + 1));
					Intent it = new Intent(WebActivity.this, VoteActivity.class);
					it.putExtra("photo_id", photo_id);
					startActivity(it);
					// This screen closes once VoteActivity starts, so back returns past it.
					finish();
					ret = true;
				} else {
					// Other links load in the same view and true is returned, so no outside
					// browser opens.
					view.loadUrl(url);
				}
				return ret;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				btnBackward.setEnabled(false);
				btnForward.setEnabled(false);

				// Checked on each finished page, so navigating, going back or reloading all keep
				// the buttons matching the history.
				if (mWebView.canGoBack())
					btnBackward.setEnabled(true);
				else
					btnBackward.setEnabled(false);

				if (mWebView.canGoForward())
					btnForward.setEnabled(true);
				else
					btnForward.setEnabled(false);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});

		/*--- 若外面传进来的是某个URL，则在WebView打开 ----*/
		if (strURL != null)
			mWebView.loadUrl(strURL);


		TextView title = (TextView) findViewById(R.id.title);
		// URL2 switches to tab mode: the title is hidden, and the tab labels come from TITLE and
		// TITLE2.
		if (strURL2 != null) {
			title.setVisibility(View.GONE);
			findViewById(R.id.rg).setVisibility(View.VISIBLE);
			final TextView rb1 = (TextView) findViewById(R.id.rb1);
			final TextView rb2 = (TextView) findViewById(R.id.rb2);

			rb1.setText(titlestr);
			rb1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chosen tab gets no background and white text, and the other gets its
					// side's drawable and the title-bar colour.
					rb1.setBackgroundResource(0);
					rb1.setTextColor(Color.WHITE);
					rb2.setBackgroundResource(R.drawable.set_tab_right);
					rb2.setTextColor(getResources().getColor(R.color.text_title_bar));

					mWebView.loadUrl(strURL);
				}
			});

			rb2.setText(titlestr2);
			rb2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					rb1.setBackgroundResource(R.drawable.set_tab_left);
					rb1.setTextColor(getResources().getColor(R.color.text_title_bar));
					rb2.setBackgroundResource(0);
					rb2.setTextColor(Color.WHITE);

					mWebView.loadUrl(strURL2);
				}
			});
		} else {
			// Without URL2, the title shows TITLE when present and is hidden otherwise.
			if (titlestr != null) {
				title.setText(titlestr);
				title.setTextColor(getResources().getColor(R.color.text_main));
			} else
				title.setVisibility(View.GONE);
		}

		btnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnBackward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack())
					mWebView.goBack();
			}
		});
		btnForward.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebView.canGoForward())
					mWebView.goForward();
			}
		});
		btnRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// Only the URL is used; user agent, disposition, MIME type and length are ignored.
		DownloadUtils.download(WebActivity.this, url);
	}

	@Override
	public void finish() {
		// Runs on every way out, including the close button and the vote redirect: it hides the
		// WebView and loads an empty address before the activity finishes.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.loadUrl("");
		super.finish();
	}
}
