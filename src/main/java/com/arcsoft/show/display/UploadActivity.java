/*
 * Shows a photo handed over through the application's temp cache and uploads it with optional QQ,
 * Weibo and mobile contact fields. Text watchers track which fields hold text and keep the last
 * valid QQ and mobile values. The upload button checks these, then a background task shrinks the
 * photo if needed, decides whether a face is present and compresses it to JPEG, and its UI-thread
 * completion queues the RPC upload and keeps the returned request id. The reply arrives through
 * onRequest, is matched against that id, and on success the contact fields are saved for
 * prefilling next time before the screen finishes. Helper methods also run the face engine, rotate
 * bitmaps and load stored point sets from raw resources into mPoints.
 */
package com.arcsoft.show.display;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.camera.engine.def.MFaceResult;
import com.arcsoft.camera.facial.FaceDetect;
import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.MyApplication;
import com.arcsoft.show.R;
import com.arcsoft.show.Utils;
import com.arcsoft.show.engine.Engine;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.UploadInfo;
import com.arcsoft.show.server.data.UploadMZLadyInfoParam;
import com.arcsoft.show.server.data.UploadMZLadyInfoRes;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.utils.BitmapUtils;
import com.arcsoft.show.utils.LogUtils;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as its own RPC listener, so each reply for a request it queued comes back to onRequest on
 * whatever thread the client uses.
 */
public class UploadActivity extends BaseActivity implements RPCClient.OnRequestListener {

    private static final String LOG_TAG = UploadActivity.class.getSimpleName();

    private TextView mLeft;
    private TextView mCenter;

    /**
     * Id passed to showDialog, onCreateDialog and removeDialog for the progress dialog shown while
     * an upload is running.
     */
    private final static int DIALOG_UPLOADING = -100;
    private Bitmap mSrcBitmap = null;
    /**
     * Point values from the "points" intent extra, or from getDetectPoint; may be null. Stored as
     * x,y pairs, so point k sits at indexes 2k and 2k+1.
     */
    private int[] mPoints;

    /**
     * Id returned by the client for the pending upload. A reply counts only when its id equals
     * this; it is set to -1 after a matching reply or a cancel.
     */
    private int mRequestId;
    // The compression of the latest upload; a cancel stops it from sending the upload.
    private AsyncTask<Void, Void, byte[]> mCompressTask;

    private EditText mUploadQQ;
    private EditText mUploadWeibo;
    private EditText mUploadMobile;
    private TextView btnupload;

    private ImageView mQQClear;
    private ImageView mWeiboClear;
    private ImageView mMobileClear;

    /**
     * Each flag is true while its field holds at least one character; the upload needs at least
     * one of them.
     */
    private boolean isQQReady = false;
    private boolean isWeiboReady = false;
    private boolean isMobileReady = false;

    // The last valid values the fields held, put back when an invalid one is uploaded.
    private String mLastCorrectQQ;
    private String mLastCorrectMobile;
    /**
     * Longest allowed length of the mobile field; the watcher trims input past it.
     */
    private int MAX_MOBILE_LENGTH = 11;
    private int MAX_QQ_LENGTH = 11;

    /**
     * Point numbers picked out of mPoints by getKeyPoint and setKeyPoint. The largest, 93, reads
     * indexes 186 and 187, inside the 190 values that getDetectPoint fills.
     */
    public static int[] KEY_POINT_INDEX = { 3, 15, 39, 42, 45, 48, 51, 54, 57, 60,
            67, 70, 75, 78, 81, 84, 89, 93 };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        // Null when the caller passed no points; the upload then falls back to running face
        // detection.
        mPoints = getIntent().getIntArrayExtra("points");

        // The bitmap is taken from the application cache and the cache is cleared right away, so
        // the application no longer holds it there.
        mSrcBitmap = ((MyApplication) getApplication()).getTempCache();
        ((MyApplication) getApplication()).setTempCache(null);
        initViews();
    }

    private void initViews() {
        mCenter = (TextView) findViewById(R.id.title);
        mCenter.setText(getString(R.string.shareto_show));
        mCenter.setTextColor(getResources().getColor(R.color.text_main));
        mLeft = (TextView) findViewById(R.id.btn_back);
        mLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        btnupload = (TextView) findViewById(R.id.upload_to_show_button);
        btnupload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("ShowUpload_V3.0");
                // With no photo the tap does nothing. The network check comes before any field
                // validation.
                if (mSrcBitmap != null) {
                    if (!Utils.isNetworkConnect(UploadActivity.this)) {
                        Utils.showError(UploadActivity.this, ErrorCode.NETWORK_ERROR);
                        return;
                    }
                    // All three fields empty: only a toast is shown and nothing is sent.
                    if (!isQQReady && !isWeiboReady && !isMobileReady) {
                        Toast.makeText(UploadActivity.this, getString(R.string.upload_error), Toast.LENGTH_SHORT).show();
                    } else if (Utils.isValidQQ(mUploadQQ.getText().toString().trim()) || mUploadQQ.getText().toString().length() == 0) {
                        // Same rule for the mobile field: empty passes, non-empty invalid is
                        // replaced by the last valid value and the cursor moves to its end. Weibo
                        // is never validated.
                        if (!Utils.isValidMobile(mUploadMobile.getText().toString().trim()) && mUploadMobile.getText().toString().length() > 0) {
                            mUploadMobile.setText(mLastCorrectMobile);
                            Utils.showTipInfo(UploadActivity.this, getString(R.string.info_warn_mobile));
                            mUploadMobile.setSelection(mUploadMobile.getText().toString().length());
                        } else {
                            // The dialog is shown before the task starts, so the user can cancel
                            // while compression is still running.
                            showDialog(DIALOG_UPLOADING);
                            // Compression, face checking and JPEG encoding run off the UI thread.
                            // onPostExecute then builds and sends the request on the UI thread.
                            // mCompressTask is kept so cancel() can stop the send.
                            mCompressTask = new AsyncTask<Void, Void, byte[]>() {
                                private boolean mShouldRecycle = false;

                                private boolean isAllZero(int[] points) {
                                    for (int point : points) {
                                        if (point > 0)
                                            return false;
                                    }
                                    return true;
                                }

                                private String mScanFace = "0";

                                protected byte[] doInBackground(Void... params) {
                                    Bitmap bitmap = null;
                                    boolean isResize = true;
                                    // Only a photo within both limits is used as is. Otherwise
                                    // BitmapUtils.scaleImage makes a smaller copy, and isResize is
                                    // passed on to bmpToByteArray.
                                    if (mSrcBitmap.getWidth() <= Common.MAX_PHOTO_WIDTH
                                            && mSrcBitmap.getHeight() <= Common.MAX_PHOTO_HEIGHT) {
                                        bitmap = mSrcBitmap;
                                        isResize = false;
                                    } else {
                                        LogUtils.d(LOG_TAG,
                                                "resize image's width and height to less than 1024.");
                                        bitmap = BitmapUtils.scaleImage(mSrcBitmap,
                                                Common.MAX_PHOTO_WIDTH,
                                                Common.MAX_PHOTO_HEIGHT);
                                        mShouldRecycle = true;
                                    }

                                    // Given points with at least one positive value mark a face as
                                    // found without running the detector. For example, an all-zero
                                    // array or a null array leads to detection on the bitmap being
                                    // sent.
                                    if (mPoints != null && !isAllZero(mPoints)) {
                                        mScanFace = "1";
                                    } else {
                                        // A detector handle is created and destroyed around one
                                        // SFD_Process call. A null result or a face count of 0
                                        // leaves mScanFace at "0".
                                        int handle = FaceDetect.FD_Create();
                                        MFaceResult fr = FaceDetect.SFD_Process(
                                                handle, bitmap);
                                        if (fr != null && fr.facenumber > 0) {
                                            mScanFace = "1";
                                        }
                                        FaceDetect.FD_Destroy(handle);
                                    }
                                    // The returned bytes, JPEG at quality 80, become the upload
                                    // body that onPostExecute passes to uploadMZLadyInfo.
                                    return BitmapUtils.bmpToByteArray(bitmap,
                                            Bitmap.CompressFormat.JPEG, 80, isResize);
                                }

                                // Runs only if the task was not cancelled. The field texts are
                                // read here, after compression, so edits made meanwhile are what
                                // gets sent.
                                protected void onPostExecute(byte[] result) {
                                    UserInfo user = Config.getInstance().getUserInfo();
                                    UploadMZLadyInfoParam param = new UploadMZLadyInfoParam();
                                    UploadMZLadyInfoParam.PointInfo point = new UploadMZLadyInfoParam.PointInfo();
                                    point.setScanface(mScanFace);
                                    if (mPoints != null) {
                                        point.setPoint(mPoints);
                                    }
                                    param.setPoint(point);
                                    param.setAccess_token(user.mAccessToken);
                                    param.setUserid(user.mUserID);
                                    param.setMobile(mUploadMobile.getText().toString());
                                    param.setQq(mUploadQQ.getText().toString());
                                    param.setWeibo(mUploadWeibo.getText().toString());
                                    PackageInfo packageInfo;
                                    // If the package lookup fails, the version is simply left
                                    // unset and the upload still goes out.
                                    try {
                                        packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                                                0);
                                        param.setVersion(packageInfo.versionName);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                    // The id is stored so that onReply can tell this upload's
                                    // reply from any other and so that cancel() can target it.
                                    mRequestId = RPCClient.getInstance().uploadMZLadyInfo(param,
                                            UploadActivity.this, result);
                                }
                            }.execute();
                        }
                    } else {
                        // The QQ field is rejected: it is reset to the last value that passed
                        // Utils.isValidQQ, a warning is shown, and the cursor goes to the end.
                        // Nothing is sent.
                        mUploadQQ.setText(mLastCorrectQQ);
                        Utils.showTipInfo(UploadActivity.this, getString(R.string.info_warn_qq));
                        mUploadQQ.setSelection(mUploadQQ.getText().toString().length());
                    }
                }
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.upload_to_show_image);
        imageView.setImageBitmap(mSrcBitmap);

        mUploadQQ = (EditText) findViewById(R.id.upload_qq);
        // Keeps isQQReady and the clear button in step with the text, records each valid value in
        // mLastCorrectQQ, and cuts input that runs past MAX_QQ_LENGTH.
        mUploadQQ.addTextChangedListener(new TextWatcher() {
            private boolean isEdit = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Keeps the text as it stood before the edit; afterTextChanged compares its length
                // with MAX_QQ_LENGTH.
                temp = s;
            }

            private int selectionStart;
            private int selectionEnd;
            private CharSequence temp;

            @Override
            public void afterTextChanged(Editable s) {
                // This runs for every change, including setText from getOldData and the clear
                // button, so the flag and the clear button visibility always follow the current
                // text.
                if (s.length() > 0) {
                    isQQReady = true;
                    mQQClear.setVisibility(View.VISIBLE);
                } else {
                    isQQReady = false;
                    mQQClear.setVisibility(View.GONE);
                }
                // Only values that pass Utils.isValidQQ after trimming are remembered, so the
                // upload check can restore them.
                if (Utils.isValidQQ(s.toString().trim())) {
                    mLastCorrectQQ = s.toString();
                }
                selectionStart = mUploadQQ.getSelectionStart();
                selectionEnd = mUploadQQ.getSelectionEnd();
                // When over the limit, the character just before the cursor is deleted through the
                // selection end. The text is then set again and the cursor put back at its earlier
                // position.
                if (temp.length() > MAX_QQ_LENGTH) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    mUploadQQ.setText(s);
                    mUploadQQ.setSelection(tempSelection);
                }
                enableUpload();
            }
        });
        mUploadWeibo = (EditText) findViewById(R.id.upload_weibo);
        // Weibo has no length limit or validity check; only the ready flag and the clear button
        // follow its text.
        mUploadWeibo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mWeiboClear.setVisibility(View.VISIBLE);
                    isWeiboReady = true;
                } else {
                    mWeiboClear.setVisibility(View.GONE);
                    isWeiboReady = false;
                }
                enableUpload();
            }
        });
        mUploadMobile = (EditText) findViewById(R.id.upload_mobile);
        // Works like the QQ watcher, using Utils.isValidMobile, mLastCorrectMobile and
        // MAX_MOBILE_LENGTH.
        mUploadMobile.addTextChangedListener(new TextWatcher() {
            private boolean isEdit = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                temp = s;
            }

            private int selectionStart;
            private int selectionEnd;
            private CharSequence temp;

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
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
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    mUploadMobile.setText(s);
                    mUploadMobile.setSelection(tempSelection);
                }
                enableUpload();
            }
        });

        // Each clear button empties its field. That fires the field's watcher, which also hides
        // the button and clears the flag.
        mQQClear = (ImageView) findViewById(R.id.upload_qq_del);
        mQQClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUploadQQ.setText("");
                isQQReady = false;
            }
        });
        mWeiboClear = (ImageView) findViewById(R.id.upload_weibo_del);
        mWeiboClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUploadWeibo.setText("");
                isWeiboReady = false;
            }
        });
        mMobileClear = (ImageView) findViewById(R.id.upload_mobile_del);
        mMobileClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUploadMobile.setText("");
                isMobileReady = false;
            }
        });
        // Runs after all watchers and clear buttons exist, because the prefilled setText calls
        // fire the watchers, which use the clear buttons.
        getOldData();
    }

    /**
     * Loads the photo into the engine and goes on only when exactly one face is reported. It reads
     * the outline points for that face, then loads the second cached image and applies those same
     * points to it. Returns the 190 point values, or null when there is no photo or the face count
     * isn't 1.
     */
    private int[] getPoints() {
        if (mSrcBitmap == null)
            return null;
        int[] pFaceNum = new int[1];
        int[] pFaceOptions = new int[8];
        int[] pRects = new int[4 * 8];

        int[] pPoints = null;
        int[] pFrontalPoints = new int[1];
        pPoints = new int[190];
        Engine.getInstance().loadImage(mSrcBitmap, pFaceNum, pFaceOptions,
                pRects);
        if (pFaceNum[0] == 1) {

            // For face option 2 or 3 the photo is rotated by rotateBitmap, which recycles the old
            // bitmap, and loaded again with the counters reset, so the outline is read from the
            // rotated image.
            if (pFaceOptions[0] == 2 || pFaceOptions[0] == 3) {
                mSrcBitmap = rotateBitmap(mSrcBitmap, pFaceOptions[0], true);
                pFaceNum[0] = 0;
                pFaceOptions[0] = 0;
                Engine.getInstance().loadImage(mSrcBitmap, pFaceNum,
                        pFaceOptions, pRects);
            }
            Engine.getInstance().setOnline(true);
            Engine.getInstance().getOutLine(0, null, pFrontalPoints, pPoints);
            // The second cached image is loaded next and the cache slot cleared. setOutLine then
            // writes the points read from the first image onto it.
            Engine.getInstance().loadImage(
                    ((MyApplication) getApplication()).getTempCache2(),
                    pFaceNum, pFaceOptions, pRects);
            ((MyApplication) getApplication()).setTempCache2(null);
            Engine.getInstance().setOutLine(0, pPoints.length, pPoints);
            return pPoints;
        }
        return null;
    }

    /**
     * Draws oldbitmap rotated into a new ARGB_8888 bitmap large enough for the turned image. The
     * angle comes from the orient code; codes not listed give 0 degrees. Returns null if any step
     * throws.
     */
    private Bitmap rotateBitmap(Bitmap oldbitmap, int orient, boolean bRecycle) {
        Bitmap bitmap = null;
        try {
            Matrix m = new Matrix();
            int w, h;
            m.reset();
            float degree = 0;
            if (orient == 3)
                degree = 270;
            else if (orient == 2)
                degree = 90;
            else if (orient == 5)
                degree = 30;
            else if (orient == 6)
                degree = 60;
            else if (orient == 7)
                degree = 120;
            else if (orient == 10)
                degree = 240;
            else if (orient == 11)
                degree = 300;
            else if (orient == 12)
                degree = 330;
            // Holds the four corners as x,y pairs: (0,0), (w,h), (0,h) and (w,0). After rotating
            // them about the center, their spread gives the new width and height.
            float[] src = new float[8];
            src[0] = 0;
            src[1] = 0;
            src[2] = oldbitmap.getWidth();
            src[3] = oldbitmap.getHeight();
            src[4] = 0;
            src[5] = oldbitmap.getHeight();
            src[6] = oldbitmap.getWidth();
            src[7] = 0;
            m.postRotate(degree, oldbitmap.getWidth() / 2,
                    oldbitmap.getHeight() / 2);
            m.mapPoints(src);
            // Worked example for a 100x50 bitmap at 90 degrees: the rotated corners span 50 in x
            // and 100 in y, so w=50 and h=100.
            float max = Math.max(src[0], Math.max(src[2], Math.max(src[4],
                    src[6])));
            float min = Math.min(src[0], Math.min(src[2], Math.min(src[4],
                    src[6])));
            w = (int) (max - min);
            max = Math.max(src[1], Math.max(src[3], Math.max(src[5], src[7])));
            min = Math.min(src[1], Math.min(src[3], Math.min(src[5], src[7])));
            h = (int) (max - min);
            m.reset();
            // Moves the old center onto the new one before rotating about (w/2, h/2). For the
            // 100x50 example, old_x=25 and old_y=-25, so the center (50,25) lands on (25,50).
            float old_x = (oldbitmap.getWidth() - w) / 2;
            float old_y = (oldbitmap.getHeight() - h) / 2;
            m.setTranslate(-old_x, -old_y);
            m.postRotate(degree, w / 2, h / 2);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);

            canvas.drawBitmap(oldbitmap, m, new Paint());
            // The source is recycled only after it has been drawn. If an exception happens first,
            // it is left alone and null is returned.
            if (bRecycle) {
                oldbitmap.recycle();
                System.gc();
            }
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Prefills the fields with the contact values saved after the last successful upload. Empty or
     * null saved values leave their field untouched.
     */
    private void getOldData() {
        final UploadInfo info = Config.getInstance().getUploadInfo();
        String qq = info.mUploadQQ;
        String weibo = info.mUploadWeibo;
        String mobile = info.mUploadMobile;
        if (qq != null && qq.length() > 0) {
            mUploadQQ.setText(qq);
            isQQReady = true;
            mQQClear.setVisibility(View.VISIBLE);
        }
        if (weibo != null && weibo.length() > 0) {
            mUploadWeibo.setText(weibo);
            isWeiboReady = true;
            mWeiboClear.setVisibility(View.VISIBLE);
        }
        if (mobile != null && mobile.length() > 0) {
            mUploadMobile.setText(mobile);
            isMobileReady = true;
            mMobileClear.setVisibility(View.VISIBLE);
        }
        enableUpload();
    }

    private void enableUpload() {
        if (isQQReady || isWeiboReady || isMobileReady) {

        }
    }

    @Override
    public void onRequest(final int result, final int requestCode,
            final int requestId, final Object obj) {
        // mRequestId is set on the UI thread once the call that queued the upload returns, and a
        // fast reply can come before that: the reply is compared on the UI thread, after it.
        runOnUiThread(new Runnable() {
            public void run() {
                onReply(result, requestCode, requestId, obj);
            }
        });
    }

    /**
     * Handles a reply on the UI thread. A CANCEL result is dropped. A reply whose id differs from
     * mRequestId is ignored as stale.
     */
    private void onReply(final int result, final int requestCode,
            final int requestId, final Object obj) {
        if (result == ErrorCode.CANCEL) {
            return;
        }
        if (mRequestId == requestId) {
            // The id is cleared right away, so a repeated reply with the same id is not handled
            // twice.
            mRequestId = -1;
            runOnUiThread(new Runnable() {
                public void run() {
                    UploadInfo info = null;
                    // The progress dialog is removed for every matched reply, success or failure,
                    // before the result is looked at.
                    removeDialog(DIALOG_UPLOADING);
                    switch (requestCode) {
                        case RequestCode.UPLOAD_MZLADYINFO:
                            // On success the current field texts are saved to Config; getOldData
                            // uses them on the next visit.
                            if (result == ErrorCode.REQUEST_SUCCESS) {
                                UploadMZLadyInfoRes record = (UploadMZLadyInfoRes) obj;
                                info = new UploadInfo();
                                info.mUploadQQ = mUploadQQ.getText().toString();
                                info.mUploadWeibo = mUploadWeibo.getText().toString();
                                info.mUploadMobile = mUploadMobile.getText().toString();
                                Config.getInstance().setUploadInfo(info);

                                // The result code depends on the "is_from_selfshow" extra. Callers
                                // from that path get RESULT_BACK_TO_SELFSHOW, and the application
                                // is marked as uploaded.
                                if (getIntent() != null
                                        && getIntent().getBooleanExtra(
                                                "is_from_selfshow", false)) {
                                    setResult(Common.RESULT_BACK_TO_SELFSHOW);
                                    ((MyApplication) getApplication())
                                            .setUploaded(true);
                                } else {
                                    setResult(RESULT_OK);
                                }
                                finish();

                                return;
                            }
                            // Reaching the upload limit shows a tip and keeps the screen open so
                            // the user can back out.
                            if (result == ErrorCode.MAX_UPLOAD_NUM) {
                                Utils.showTipInfo(UploadActivity.this, getString(R.string.max_upload_num));
                                return;
                            }
                            else if(result == -553){
                                Utils.showTipInfo(UploadActivity.this, getString(R.string.black_list));
                                break;
                            }
                            else if ((result == ErrorCode.INVALID_TOKEN || result == ErrorCode.INVALID_APPKEY)) {
                            	// A bad token or app key drops the stored user info before the
                            	// toast, so later requests do not reuse it.
                            	Config.getInstance().removeUserInfo();
                            	Toast.makeText(UploadActivity.this, R.string.access_token_error, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            // Any other non-200 result for the upload goes to the shared error
                            // display with the raw code.
                            Utils.showError(UploadActivity.this, result);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Only DIALOG_UPLOADING is built here; any other id goes to the default handling.
        switch (id) {
            case DIALOG_UPLOADING:
                ProgressDialog progress = new ProgressDialog(this);
                progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progress.setMessage(getString(R.string.uploading));
                progress.setIndeterminate(true);
                // The back key can cancel the dialog, but touches outside it cannot; either way a
                // cancel runs the listener below.
                progress.setCancelable(true);
                progress.setCanceledOnTouchOutside(false);
                // Cancelling dismisses the dialog and then calls cancel(), so a reply that still
                // arrives finds no matching id.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            dismissDialog(DIALOG_UPLOADING);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        cancel();
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);

        }
    }
    
    /**
     * Cancels the tracked request and clears the id, so a late reply for it is ignored in
     * onRequest. A compression still running then sends no upload.
     */
    private void cancel(){
        if (mCompressTask != null) {
            mCompressTask.cancel(false);
        }
        RPCClient.getInstance().cancel(mRequestId);
        mRequestId = -1;
    }

    /**
     * Finds the name in the samples array whose drawable id equals resourceId and opens the raw
     * resource of the same name. It reads that into mPoints and returns the key points. Returns
     * null when no name matches or the read fails.
     */
    private Point[] getDetectPoint(int resourceId) {
        Resources resources = getResources();
        String packageName = resources.getResourcePackageName(R.array.samples);
        String[] ids = resources.getStringArray(R.array.samples);
        int sourceId = 0;
        String type = "drawable";
        String target = "raw";
        for (String id : ids) {
            int iid = resources.getIdentifier(id, type, packageName);
            if (iid == resourceId) {
                sourceId = resources.getIdentifier(id, target, packageName);
                break;
            }
        }

        // A sourceId of 0 means no sample name matched resourceId or no raw resource exists under
        // that name.
        if (sourceId == 0) {
            return null;
        } else {
            // 760 bytes is 190 slots of 4 bytes, one slot for each value in mPoints.
            byte[] b = new byte[760];
            InputStream is = null;
            try {
                is = getResources().openRawResource(sourceId);
                is.read(b);
            } catch (Resources.NotFoundException e1) {
                e1.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Each point value is a little-endian 16-bit number stored in a 4-byte slot.
            mPoints = new int[190];
            for (int i = 0; i < mPoints.length; i++) {
                // For example, a slot beginning with bytes 0x34 and 0x12 yields 0x1234, which is
                // 4660.
                mPoints[i] = (b[i * 4 + 1] & 0xFF) << 8 | b[i * 4] & 0xFF;
            }
            return getKeyPoint();
        }
    }

    /**
     * Builds one Point for each entry of KEY_POINT_INDEX from mPoints. For example, index 3 reads
     * x from mPoints[6] and y from mPoints[7]. mPoints must be non-null and hold at least 188
     * values.
     */
    private Point[] getKeyPoint() {
        Point[] points = new Point[KEY_POINT_INDEX.length];
        for (int i = 0; i < KEY_POINT_INDEX.length; i++) {
            points[i] = new Point(mPoints[KEY_POINT_INDEX[i] * 2],
                    mPoints[KEY_POINT_INDEX[i] * 2 + 1]);
        }
        return points;
    }

    /**
     * Inverse of getKeyPoint: writes each point back into the same two slots of mPoints. points
     * needs at least KEY_POINT_INDEX.length (18) entries, in the same order.
     */
    private void setKeyPoint(Point[] points) {
        for (int i = 0; i < KEY_POINT_INDEX.length; i++) {
            mPoints[KEY_POINT_INDEX[i] * 2] = points[i].x;
            mPoints[KEY_POINT_INDEX[i] * 2 + 1] = points[i].y;
        }
    }
}
