/*
 * An activity where the user writes a message over a cover image and picks any of four networks to
 * post it to, each kept at a fixed index: 0 sina, 1 tencent, 2 qzone, 3 renren. A choice is held
 * twice, in the visibility of each check image and in mShareToRes.mChoose at the same index, and
 * the two are updated together. Tapping an unbound network starts binding through Share, and
 * onOauthComplete then marks it chosen. Send shows a progress dialog and calls Share.snsShare once
 * per chosen network. Each reply reaches onRequestComplete, which records it; once
 * mShareToRes.showRes() is true, the dialog is removed, a summary toast appears and the results
 * are reset.
 */
package com.arcsoft.show;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.data.ShareToRes;
import com.arcsoft.show.sns.Share;
import com.arcsoft.show.sns.ShareOauthListener;
import com.arcsoft.show.sns.ShareRequestListener;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

public class ShareTo extends BaseActivity implements ShareOauthListener, ShareRequestListener {
	/**
	 * Dialog id passed to showDialog in onShare and to removeDialog when results or errors arrive;
	 * onCreateDialog builds an uncancelable spinner for it.
	 */
	private static final int DIALOG_SHAREING = -100;
	private Share mShare;
	private EditText mEditText;
	private TextView mTextCount;
	private ImageView mClear;
	private ImageView mThumb;
	private String mFilePath;
	private Bitmap mSrcBitmap = null;
	private static final String LOG_TAG = ShareTo.class.getSimpleName();
	private ImageView mSinaBtn;
	private ImageView mSinaChoose;
	private ImageView mTencentChoose;
	private ImageView mTencentBtn;
	private ImageView mQzoneChoose;
	private ImageView mQzoneBtn;
	private ImageView mRenrenChoose;
	private ImageView mRenrenBtn;
	private String mSnsTag;
	private Handler mHandler;
	private boolean mIsFromVote;
	private String mNickName;
	private boolean mFrom_Voteactivity = false;
	private int mPhotoId = 0;
	private final int MAX_VOTE_TO_NUMBER = 112;
	/**
	 * Character cap for the edit box, set in onCreate and enforced in afterTextChanged.
	 */
	private int mMaxNumber = 0;
	/**
	 * Characters 15 to 30 of the last tencent reply, compared with the next tencent reply to spot
	 * a repeat.
	 */
	private String mLastValues = "";
	private ShareToRes mShareToRes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_to);

		mShare = Share.getInstance(getApplicationContext());
		mHandler = new Handler();

		Intent in = getIntent();
		mSnsTag = in.getStringExtra("tag");
		mFilePath = in.getStringExtra("coverpath");
		mIsFromVote = in.getBooleanExtra("is_from_vote", false);
		mNickName = in.getStringExtra("nickname");
		mFrom_Voteactivity = in.getBooleanExtra("from_activity",false);
		mPhotoId = in.getIntExtra("photo_id", 0);
		// Vote shares later get fixed text and the photo id appended, so their length is taken off
		// the cap; e.g. a count of 140, a 10-character suffix and id 12345 give 140 - 10 - 5 =
		// 125. parseInt throws if the count string is not numeric.
		if (mFrom_Voteactivity) {
			// 分享内容长度减去固定文字长度和照片ID长度
			mMaxNumber = Integer.parseInt(getString(R.string.shareto_text_count))
					- getString(R.string.vote_download_add).length()
					- String.valueOf(mPhotoId).length();
		} else {
			mMaxNumber = Integer.parseInt(getString(R.string.shareto_text_count));
		}
		// The order of these names fixes the indices 0 to 3 used by clickShareTo,
		// setSnsButtonStates, addToList and onRequestComplete.
		mShareToRes = new ShareToRes(new String[] {getString(R.string.sns_sina),getString(R.string.sns_tencent), getString(R.string.sns_qzone),getString(R.string.sns_renren), });

		// initViews reads mMaxNumber, mSnsTag and mFilePath, so it must run after they are set
		// above.
		initViews();
	}

	@Override
	public void onDestroy() {
		if (mSrcBitmap != null) {
			mSrcBitmap.recycle();
		}
		if (mShare != null) {
			// Share comes from getInstance and is shared, so this screen only unregisters its
			// receivers rather than dropping the object.
			mShare.unregisterKongJianReceivers();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded so that binding flows started by snsBind with this activity can
		// finish.
		if (mShare != null) {
			// 交给share来进行处理
			mShare.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initViews() {
		TextView tv_title = (TextView) findViewById(R.id.title);
		if (mFrom_Voteactivity) {
			tv_title.setText(getString(R.string.vote_title));
		} else {
			tv_title.setText(getString(R.string.shareto_title));
		}

		TextView btn_back = (TextView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareTo.this.finish();
			}
		});

		TextView send_btn = (TextView) findViewById(R.id.share_to_send_btn);
		send_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					try {
						if (mEditText != null) {
							imm.hideSoftInputFromWindow(mEditText.getWindowToken(),0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				onShare();
			}
		});

		mTextCount = (TextView) findViewById(R.id.shareto_text_count);
		// The counter starts at 0; setting the default text below fires afterTextChanged, which
		// updates it.
		mTextCount.setText("0" + "/" + mMaxNumber);

		mEditText = (EditText) findViewById(R.id.shareto_edit);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// mClear is still null during the default setText calls below because it is looked
				// up afterwards, hence the check.
				if (mClear != null) {
					mClear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				}
				// 超出最大字数时截断
				if (s.length() > mMaxNumber) {
					s.delete(mMaxNumber, s.length());
					mEditText.setText(s);
					mEditText.setSelection(s.length());
				} else {
					mTextCount.setText(s.length() + "/" + mMaxNumber);
				}
			}
		});
		// 根据来源设置默认分享内容
		String tag = getIntent().getStringExtra("tag");
		if (mFrom_Voteactivity) {
			// A missing or empty nickname leaves the box empty; the literal "Ta" selects the text
			// without a name.
			if (!(mNickName == null) && mNickName.length() > 0 && !mNickName.equals("")) {
				if (mNickName.equals("Ta")) {
					mEditText.setText(getString(R.string.vote_content_noname)+" ");
				} else {
					mEditText.setText(String.format(getString(R.string.vote_content), mNickName)+" ");
				}
			}
		} else {
			if (tag.equals("qzone")) {
				mEditText.setText(new StringBuffer(getString(R.string.save_share_content2)).append('\t'));
			} else if (tag.equals("sina")) {
				mEditText.setText(new StringBuffer(getString(R.string.save_share_content3)).append('\t'));
			} else {
				mEditText.setText(new StringBuffer(getString(R.string.save_share_content)).append('\t'));
			}
		}
		mEditText.setSelection(mEditText.getText().toString().length());

		mClear = (ImageView) findViewById(R.id.shareto_edit_clear);
		mClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText("");
			}
		});

		Options opt = new Options();
		opt.inPreferredConfig = Config.ARGB_8888;
		// decodeFile returns null when the file cannot be decoded, and the thumbnail then shows
		// nothing.
		mSrcBitmap = BitmapFactory.decodeFile(mFilePath, opt);
		mThumb = (ImageView) findViewById(R.id.shareto_thumb);
		mThumb.setImageBitmap(mSrcBitmap);

		mSinaBtn = (ImageView) findViewById(R.id.shareto_sina_btn);
		mSinaChoose = (ImageView) findViewById(R.id.shareto_sina_check);
		mSinaBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unbound: with a connection, binding starts with this activity as listener, and
				// the check is set later in onOauthComplete rather than here. Bound: the check is
				// toggled.
				if (!mShare.isSnsBind("sina")) {
					if (!Utils.isNetworkConnect(ShareTo.this)) {
						Utils.showError(ShareTo.this,ErrorCode.NETWORK_ERROR);
						return;
					}
					mShare.snsBind(ShareTo.this, "sina",ShareTo.this);
				} else {
					clickShareTo(mSinaChoose,0);
				}

			}
		});

		mTencentChoose = (ImageView) findViewById(R.id.shareto_tencent_check);
		mTencentBtn = (ImageView) findViewById(R.id.shareto_tencent_btn);
		mTencentBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mShare.isSnsBind("tencent")) {
					if (!Utils.isNetworkConnect(ShareTo.this)) {
						Utils.showError(ShareTo.this,ErrorCode.NETWORK_ERROR);
						return;
					}

					mShare.snsBind(ShareTo.this, "tencent",ShareTo.this);
				} else {
					clickShareTo(mTencentChoose,1);
				}
			}
		});

		mQzoneChoose = (ImageView) findViewById(R.id.shareto_qzone_check);
		mQzoneBtn = (ImageView) findViewById(R.id.shareto_qzone_btn);
		mQzoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!mShare.isSnsBind("qzone")) {
					if (!Utils.isNetworkConnect(ShareTo.this)) {
						Utils.showError(ShareTo.this,ErrorCode.NETWORK_ERROR);
						return;
					}

					mShare.snsBind(ShareTo.this, "qzone",ShareTo.this);
				} else {
					clickShareTo(mQzoneChoose,2);
				}

			}
		});

		mRenrenChoose = (ImageView) findViewById(R.id.shareto_renren_check);
		mRenrenBtn = (ImageView) findViewById(R.id.shareto_renren_btn);
		mRenrenBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mShare.isSnsBind("renren")) {
					if (!Utils.isNetworkConnect(ShareTo.this)) {
						Utils.showError(ShareTo.this,ErrorCode.NETWORK_ERROR);
						return;
					}
					mShare.snsBind(ShareTo.this, "renren",ShareTo.this);
				} else {
					clickShareTo(mRenrenChoose,3);
				}
			}
		});
		setSnsButtonStates(mSnsTag);
	}
	
	// 切换分享目标的选中状态
	private void clickShareTo(ImageView shareImage,int position){
		// onShare reads the check visibility, while mChoose keeps mShareToRes in step for counting
		// results.
		if (shareImage.getVisibility() == View.VISIBLE) {
			shareImage.setVisibility(View.GONE);
			mShareToRes.mChoose[position] = false;
		} else {
			shareImage.setVisibility(View.VISIBLE);
			mShareToRes.mChoose[position] = true;
		}
	}

	protected void onShare() {
		// With nothing chosen, the method returns without a dialog or message.
		if (mSinaChoose.getVisibility() == View.GONE
				&& mTencentChoose.getVisibility() == View.GONE
				&& mQzoneChoose.getVisibility() == View.GONE
				&& mRenrenChoose.getVisibility() == View.GONE) {
			return;
		}
		if (!Utils.isNetworkConnect(this)) {
			Utils.showError(this, ErrorCode.NETWORK_ERROR);
			return;
		}
		showDialog(DIALOG_SHAREING);

		// Networks are sent in a fixed order, each as a separate request whose result comes back
		// through the ShareRequestListener callbacks.
		if (mSinaChoose.getVisibility() == View.VISIBLE) {
			onSnsShare("sina");
		}
		if (mTencentChoose.getVisibility() == View.VISIBLE) {
			onSnsShare("tencent");
		}
		if (mQzoneChoose.getVisibility() == View.VISIBLE) {
			onSnsShare("qzone");
		}
		if (mRenrenChoose.getVisibility() == View.VISIBLE) {
			onSnsShare("renren");
		}
	}

	protected void onSnsShare(String socialnetwork_tag) {
		String content;
		// This flag comes from is_from_vote, while the length cap came from from_activity; for
		// text "hi" and photo id 42 the content is "hi" plus the suffix plus "42", trimmed.
		if (mIsFromVote) { // 投票分享时需要添加照片ID号码
			content = (mEditText.getText().toString()
					+ getString(R.string.vote_download_add) + mPhotoId).trim();
		} else {
			content = mEditText.getText().toString().trim();
		}
		Bundle values = new Bundle();
		values.putString("content", content);
		values.putString("coverpath", mFilePath);

		mShare.snsShare(this, socialnetwork_tag, values, this);
	}

	/**
	 * Each check is set on its own and none is cleared, so an unknown tag changes nothing; snsTag
	 * must be non-null.
	 */
	private void setSnsButtonStates(String snsTag) {
		if (snsTag.equals("sina")) {
			mSinaChoose.setVisibility(View.VISIBLE);
			mShareToRes.mChoose[0] = true;
		}if (snsTag.equals("tencent")) {
			mTencentChoose.setVisibility(View.VISIBLE);
			mShareToRes.mChoose[1] = true;
		}
		if (snsTag.equals("qzone")) {
			mQzoneChoose.setVisibility(View.VISIBLE);
			mShareToRes.mChoose[2] = true;
		}
		if (snsTag.equals("renren")) {
			mRenrenChoose.setVisibility(View.VISIBLE);
			mShareToRes.mChoose[3] = true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
		case DIALOG_SHAREING:
			dialog = new ProgressDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage(getString(R.string.sharing));
			dialog.setIndeterminate(true);
			// Not cancelable, so the spinner stays until removeDialog is called by a result or
			// error callback.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		case 17:
			dialog = new ProgressDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Share callbacks */
	@Override
	public void onOauthComplete(final String tag, Bundle values) {
		// Posted through mHandler, created on the UI thread in onCreate, so the view change runs
		// on that thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				setSnsButtonStates(tag);
			}
		});
		
	}

	@Override
	public void onOauthError(final String tag, String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A failed binding shows the time-out tip whatever the error text is.
				Utils.showTipInfo(ShareTo.this,
						getString(R.string.err_time_out));
			}
		});

	}

	@Override
	public void onOauthCancel(String tag, Bundle values) {
		// Do nothing
	}

	@Override
	public void onRequestComplete(final String tag, final String values) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each branch logs an analytics event, then maps the tag to its display name and
				// its index in mShareToRes.
				int index = 0;
				String name = "";
				if (tag.equals("sina")) {
					// flurry
					if (mIsFromVote) {
						FlurryAgent.logEvent("ShowSina_V3.0");
					} else {
						FlurryAgent.logEvent("ShareSina_V2.0");
					}

					name = getString(R.string.sns_sina);
					index = 0;
				}

				if (tag.equals("tencent")) {
					// flurry
					if (mIsFromVote) {
						FlurryAgent.logEvent("ShowTencent_V3.0");
					} else {
						FlurryAgent.logEvent("ShareTencent_V2.0");
					}

					name = getString(R.string.sns_tencent);
					index = 1;
				}

				if (tag.equals("qzone")) {
					// flurry
					if (mIsFromVote) {
						FlurryAgent.logEvent("ShowQQZone_V3.0");
					} else {
						FlurryAgent.logEvent("ShareQQZone_V2.0");
					}

					name = getString(R.string.sns_qzone);
					index = 2;
				}

				if (tag.equals("renren")) {
					// flurry
					if (mIsFromVote) {
						FlurryAgent.logEvent("ShowRenRen_V3.0");
					} else {
						FlurryAgent.logEvent("ShareRenRen_V2.0");
					}

					name = getString(R.string.sns_renren);
					index = 3;
				}

				// An empty reply counts as failure for sina and as success for every other
				// network.
				if (values == null || values.length() == 0) {
					if (tag.equals("sina")) {
						addToList(getString(R.string.stareto_failed),index);
					} else {
						addToList(getString(R.string.shareto_success),index);
					}
				} else {
					// The reply must have at least 30 characters or substring throws; for tencent,
					// a slice equal to the previous one is recorded as failure.
					String id = values.substring(15, 30);
					if (name.equals(getString(R.string.sns_tencent))) {

						if (mLastValues.equals(id)) {
							addToList(getString(R.string.stareto_failed),index);
							// This branch returns early, skipping the completion check at the end,
							// so that check is repeated here.
							if (mShareToRes.showRes()) {
								removeDialog(DIALOG_SHAREING);
								Toast.makeText(ShareTo.this,
										mShareToRes.getShowString(),Toast.LENGTH_SHORT).show();
								mShareToRes.reset();
							}
							return;
						} else {
							mLastValues = id;
						}
					}
					addToList(getString(R.string.shareto_success),index);
				}

				// Once showRes reports every expected result in, the dialog goes, the summary is
				// shown and the state is cleared for the next send.
				if (mShareToRes.showRes()) {
					removeDialog(DIALOG_SHAREING);
					Toast.makeText(ShareTo.this, mShareToRes.getShowString(),Toast.LENGTH_SHORT).show();
					mShareToRes.reset();
				}
			}

		});
	}
	/** 记录某个分享目标的结果 */
	private void addToList(String content,int position){
		// The message and its received flag are stored at the network's index for showRes and
		// getShowString to read.
		mShareToRes.mResulets[position] = content;
		mShareToRes.mIsGetRes[position] = true;
	}

	@Override
	public void onRequestError(final String tag, Exception error) {
		// Unlike the result path, the dialog is removed at once; the error message text chooses
		// between the authorization tip and the time-out tip.
		removeDialog(DIALOG_SHAREING);
		if (error.getMessage().contains("without user authorization")) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Utils.showTipInfo(ShareTo.this,getString(R.string.err_auth));
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Utils.showTipInfo(ShareTo.this,getString(R.string.err_time_out));
				}
			});
		}
	}

	@Override
	public void onIOException(String tag, IOException error) {
		// An I/O failure ends the whole send and shows the same time-out tip as other errors.
		removeDialog(DIALOG_SHAREING);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Utils.showTipInfo(ShareTo.this,getString(R.string.err_time_out));
			}
		});
	}
}
