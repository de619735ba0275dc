/*
 * Collects a QQ number and a mobile number and sends them, with the stored user's access token and
 * id, in an updateLotteryDraw request through RPCClient. Text watchers on both fields show or hide
 * their clear buttons, remember the last value that passed validation, and cut input that grows
 * past the length limit; the mobile watcher also keeps isMobileReady in step with whether that
 * field has text. The upload button runs its checks, shows a progress dialog and stores the
 * returned request id in mRequestId. Cancelling the dialog cancels that id, and replies for any
 * other id are dropped. onRequest moves each reply to the UI thread, where onReply closes the
 * dialog and then either finishes with RESULT_OK or reports the error.
 */
package com.arcsoft.show.display;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Config;
import com.arcsoft.show.R;
import com.arcsoft.show.Utils;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.UpdateLotteryDrawParam;
import com.arcsoft.show.server.data.UserInfo;
import com.flurry.android.FlurryAgent;

public class TakePrizeActivity extends BaseActivity implements RPCClient.OnRequestListener {

    /**
     * Id passed to showDialog, onCreateDialog and removeDialog for the indeterminate upload
     * progress dialog.
     */
    private static final int DIALOG_UPLOADING = -100;

    private EditText mUploadQQ;
    private EditText mUploadMobile;
    private ImageView mQQClear;
    private ImageView mMobileClear;
    private TextView btnupload;
    /**
     * Last mobile text that passed Utils.isValidMobile; the field is reset to it when an invalid
     * number is submitted. It stays null until valid text is typed or loaded.
     */
    private String mLastCorrectMobile;
    private String mLastCorrectQQ;
    /**
     * Id of the pending updateLotteryDraw request, or -1 once its reply is handled or it is
     * cancelled. It starts at 0 before any upload.
     */
    private int mRequestId;
    /**
     * True while the mobile field has any text. The watcher, the clear button and getOldData set
     * it, and the upload button refuses to send while it is false.
     */
    private boolean isMobileReady = false;
    /**
     * Watchers delete a character when the sequence captured in beforeTextChanged is longer than
     * this.
     */
    private int MAX_MOBILE_LENGTH = 11;
    private int MAX_QQ_LENGTH = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_prize);
        initViews();
    }

    /**
     * The watchers call mQQClear and mMobileClear, which are looked up after the watchers are
     * added. getOldData is therefore called last, because its setText calls fire those watchers.
     */
    private void initViews() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.champion_weekly));
        title.setTextColor(getResources().getColor(R.color.text_main));

        TextView back = (TextView) findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        btnupload = (TextView) findViewById(R.id.upload_to_show_button);
        btnupload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("ShowUpload_V3.0");
                // The checks run in order and the first failure reports and stops. An empty mobile
                // field gives the take_prize_error toast even if the QQ text is invalid.
                if (!Utils.isNetworkConnect(TakePrizeActivity.this)) {
                    Utils.showError(TakePrizeActivity.this, ErrorCode.NETWORK_ERROR);
                } else if (!isMobileReady) {
                    Toast.makeText(TakePrizeActivity.this,
                            getString(R.string.take_prize_error), Toast.LENGTH_SHORT).show();
                } else if (!(Utils.isValidQQ(mUploadQQ.getText().toString().trim())) && ((mUploadQQ.getText().toString().length()) > 0)) {
                    mUploadQQ.setText(mLastCorrectQQ);
                    Utils.showTipInfo(TakePrizeActivity.this,
                            getString(R.string.info_warn_qq));
                    mUploadQQ.setSelection(mUploadQQ.getText().toString().length());
                } else if (!(Utils.isValidMobile(mUploadMobile.getText().toString().trim())) && ((mUploadMobile.getText().toString().length()) > 0)) {
                    mUploadMobile.setText(mLastCorrectMobile);
                    Utils.showTipInfo(TakePrizeActivity.this,
                            getString(R.string.info_warn_mobile));
                    mUploadMobile.setSelection(mUploadMobile.getText().toString().length());
                } else {
                    // The dialog stays up until onReply removes it or the user cancels it with
                    // back.
                    showDialog(DIALOG_UPLOADING);
                    // Without a champion_id extra the value stays -1, and the request is sent with
                    // no id set.
                    int championId = -1;
                    if(getIntent() != null) {
                        championId = getIntent().getIntExtra("champion_id", -1);
                    }
                    UpdateLotteryDrawParam param = new UpdateLotteryDrawParam();
                    UserInfo info = Config.getInstance().getUserInfo();
                    param.setAccess_token(info.mAccessToken);

                    if (championId != -1) {
                        param.setId("" + championId);
                    }
                    param.setUserid(String.valueOf(info.mUserID));
                    // QQ and mobile are sent as typed; only the validation checks use trimmed
                    // text.
                    param.setQq(mUploadQQ.getText().toString());
                    param.setMobile(mUploadMobile.getText().toString());
                    // The id is kept so that onReply can match the reply and cancel() can target
                    // this request.
                    mRequestId = RPCClient.getInstance().updateLotteryDraw(param, TakePrizeActivity.this);
                }
            }
        });

        mUploadQQ = (EditText) findViewById(R.id.upload_qq);
        mUploadQQ.addTextChangedListener(new TextWatcher() {

            // Sequence captured in beforeTextChanged; its length is checked after each edit.
            private CharSequence temp;
            private boolean isEdit = true;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            // Example with limit 11: typing a 12th digit makes temp.length() 12, so the character
            // before the cursor is deleted. The following setText fires this watcher again with 11
            // characters, which is not over the limit, so it stops there.
            @Override
            public void afterTextChanged(Editable s) {
                if (((s.length()) > 0)) {
                    mQQClear.setVisibility(View.VISIBLE);
                } else {
                    mQQClear.setVisibility(View.GONE);
                }
                // The remembered value only moves forward on valid text, so an invalid edit keeps
                // the previous good value.
                if (Utils.isValidQQ(s.toString().trim())) {
                    mLastCorrectQQ = s.toString();
                }
                selectionStart = mUploadQQ.getSelectionStart();
                selectionEnd = mUploadQQ.getSelectionEnd();
                if (temp.length() > MAX_QQ_LENGTH) {
                    // cancel keypad input
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    mUploadQQ.setText(s);
                    // setText moves the cursor, so it is put back at the selection start recorded
                    // before the deletion.
                    mUploadQQ.setSelection(tempSelection);
                }
            }
        });

        mUploadMobile = (EditText) findViewById(R.id.upload_mobile);
        mUploadMobile.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;
            private boolean isEdit = true;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            // Same trimming logic as the QQ watcher, and it also drives isMobileReady from whether
            // the text is empty.
            @Override
            public void afterTextChanged(Editable s) {
                if (((s.length()) > 0)) {
                    isMobileReady = true;
                    mMobileClear.setVisibility(View.VISIBLE);
                } else {
                    isMobileReady = false;
                    mMobileClear.setVisibility(View.GONE);
                }
                if (Utils.isValidMobile(s.toString().trim())) {
                    mLastCorrectMobile = s.toString();
                }
                selectionStart = mUploadMobile.getSelectionStart();
                selectionEnd = mUploadMobile.getSelectionEnd();
                if (temp.length() > MAX_MOBILE_LENGTH) {
                    // cancel keypad input
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    mUploadMobile.setText(s);
                    mUploadMobile.setSelection(tempSelection);
                }
            }
        });

        mQQClear = (ImageView) findViewById(R.id.upload_qq_del);
        mQQClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the field fires the watcher, which hides this clear button.
                mUploadQQ.setText("");
            }
        });

        mMobileClear = (ImageView) findViewById(R.id.upload_mobile_del);
        mMobileClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mUploadMobile.setText("");
                // The watcher has already set this when the text became empty; here it is set
                // directly as well.
                isMobileReady = false;
            }
        });

        getOldData();
    }

    /**
     * Prefills both fields from the stored UserInfo. Null or empty values leave the field blank,
     * and isMobileReady stays false.
     */
    private void getOldData() {
        UserInfo info = Config.getInstance().getUserInfo();
        String uploadQQ = info.mQQ;
        String uploadMobile = info.mMoblie;
        if (uploadQQ != null && uploadQQ.length() > 0) {
            mUploadQQ.setText(uploadQQ);
            mQQClear.setVisibility(View.VISIBLE);
        }

        if (uploadMobile != null && uploadMobile.length() > 0) {
            mUploadMobile.setText(uploadMobile);
            isMobileReady = true;
            mMobileClear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is built once and reused until removeDialog discards it. Back cancels it; touches
     * outside it do not.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_UPLOADING:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
                pd.setMessage(getString(R.string.uploading));
                pd.setIndeterminate(true);
                pd.setCancelable(true);
                pd.setCanceledOnTouchOutside(false);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            // dismissDialog can throw when the dialog is not currently shown; the
                            // exception is printed and the request is still cancelled.
                            dismissDialog(DIALOG_UPLOADING);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cancel();
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Setting -1 makes a late reply for the cancelled id fail the id match in onReply.
     */
    private void cancel() {
        RPCClient.getInstance().cancel(mRequestId);
        mRequestId = -1;
    }

    @Override
    public void onRequest(final int result, final int requestCode, final int requestId, final Object obj) {
        // mRequestId is set on the UI thread once the call that queued the request returns, and a
        // fast reply can come before that: the reply is compared on the UI thread, after it.
        runOnUiThread(new Runnable() {
            public void run() {
                onReply(result, requestCode, requestId, obj);
            }
        });
    }

    /**
     * Results equal to ErrorCode.CANCEL are ignored completely. Any other reply is handled only if
     * its id matches mRequestId, and clearing mRequestId right after means at most one reply per
     * request reaches the dialog and toasts.
     */
    private void onReply(final int result, final int requestCode, final int requestId, Object obj) {
        if (result != ErrorCode.CANCEL) {
            if (mRequestId != requestId) {
                return;
            }
            mRequestId = -1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before any outcome is reported, so the next
                    // upload builds a fresh one.
                    removeDialog(DIALOG_UPLOADING);
                    switch (requestCode) {
                        case RequestCode.UPDATE_LOTTERY_DRAW:
                            if (result == ErrorCode.REQUEST_SUCCESS) {
                                Toast.makeText(TakePrizeActivity.this,
                                        TakePrizeActivity.this.getString(R.string.take_prize_success), Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the calling activity that the claim was accepted
                                // before this screen closes.
                                TakePrizeActivity.this.setResult(RESULT_OK);
                                TakePrizeActivity.this.finish();
                            } else if (result == -554) {
                                Toast.makeText(TakePrizeActivity.this, TakePrizeActivity.this.getString(R.string.take_prize_error), Toast.LENGTH_SHORT).show();
                            } else if ((result == ErrorCode.INVALID_TOKEN) ||
                                    (result == ErrorCode.INVALID_APPKEY)) {
                                // An invalid token or app key clears the stored user info and
                                // shows access_token_error; the screen stays open.
                                Config.getInstance().removeUserInfo();
                                Toast.makeText(TakePrizeActivity.this, R.string.access_token_error, Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other result code is passed to Utils.showError.
                                Utils.showError(TakePrizeActivity.this, result);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}
