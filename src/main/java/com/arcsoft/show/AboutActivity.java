/*
 * Shows the installed version and lets the user ask the server whether a newer release exists,
 * then either lists the new features in a dialog or starts the download at once. A click on the
 * update button builds an UpdateParam from the version name, an id read from a raw resource and
 * the locale language, then stores the id returned by RPCClient.checkUpdate in mRequestId. Replies
 * arrive through onRequest and are handled by onReply on the UI thread, which drops cancelled or
 * unmatched replies. Cancelling the loading dialog cancels the pending request. checkUpdateTag
 * reads update data saved in the default preferences to show a "new" marker and relabel the
 * button.
 */
package com.arcsoft.show;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.UpdateParam;
import com.arcsoft.show.server.data.UpdateRes;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class AboutActivity extends BaseActivity implements RPCClient.OnRequestListener {
    /**
     * Dialog id used by showDialog, removeDialog and onCreateDialog for the progress dialog shown
     * while a check is pending.
     */
    private static final int DIALOG_LOADING = -100;
    private static final String TAG = "AboutActivity";
    /**
     * Set from the reply's isnew field; only a case-insensitive "yes" makes it true.
     */
    private boolean bIsNew = false;
    /**
     * Feature strings from the last successful reply; cleared before each refill so old entries
     * never mix in.
     */
    private ArrayList<String> listFun = new ArrayList<>();
    /**
     * Id of the pending update request; reset to -1 once a reply is taken or the request is
     * cancelled, so later replies no longer match.
     */
    private int mRequestId;
    /**
     * When true a successful reply opens the feature dialog; when false it downloads straight
     * away.
     */
    private boolean showDialog = true;
    private String strUpdateURL = null;
    private String strVersion = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.about));
        title.setTextColor(getResources().getColor(R.color.text_main));
        ((TextView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
        initViews();
        checkUpdateTag();
    }

    /**
     * The marker and the "update now" label appear only if version, URL and feature list are all
     * stored, the count is above zero, and splitting the list on "&" gives exactly that count.
     * Example: count 2 with "a&b" shows them; count 2 with "a&b&c" leaves the marker hidden.
     */
    private void checkUpdateTag() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String strVersion = pref.getString("update_new_version", null);
        String strURL = pref.getString("update_apk_url", null);
        int nFunCont = pref.getInt("update_fun_cont", 0);
        String strFunList = pref.getString("update_fun_list", null);
        ImageView ivNew = (ImageView) findViewById(R.id.ivAboutNew);
        ivNew.setVisibility(View.INVISIBLE);
        if (strVersion != null && strURL != null && nFunCont > 0 && strFunList != null) {
            String[] strFuns = strFunList.split("&");
            if (nFunCont == strFuns.length) {
                ivNew.setVisibility(View.VISIBLE);
                Button btnOK = (Button) findViewById(R.id.about_update);
                btnOK.setText(R.string.update_now);
            }
        }
    }

    /**
     * Falls back to "0.0.0" as the shown version if the package lookup fails.
     */
    private void initViews() {
        TextView versionView = (TextView) findViewById(R.id.about_version);
        String version = "0.0.0";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionView.setText(getString(R.string.about_version) + " " + version);
        Button btnUpdate = (Button) findViewById(R.id.about_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("CheckUpdate_V2.0");
                if (Utils.isNetworkConnect(AboutActivity.this)) {
                    // The label equals update_now only after checkUpdateTag found a stored update,
                    // so this path skips the dialog and downloads directly.
                    if (((Button) v).getText().equals(AboutActivity.this.getString(R.string.update_now))) {
                        AboutActivity.this.showDialog = false;
                    }
                    // The loading dialog is shown before the request so that a reply can always
                    // remove it.
                    AboutActivity.this.showDialog(AboutActivity.DIALOG_LOADING);
                    UpdateParam param = new UpdateParam();
                    try {
                        PackageInfo packageInfo = AboutActivity.this.getPackageManager().getPackageInfo(AboutActivity.this.getPackageName(), 0);
                        param.setVersion(packageInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The id is added only when the raw resource could be read; otherwise the
                    // param goes out without it.
                    String strGmid = AboutActivity.this.getGmidFromRaw();
                    if (strGmid != null) {
                        param.setGmid(strGmid);
                    }
                    String strCountry = Locale.getDefault().getCountry();
                    String strLan = Locale.getDefault().getLanguage();
                    Log.i(AboutActivity.TAG, "strCountry = " + strCountry + ", strLan = " + strLan);
                    // Taiwan locale is reported to the server as "ch"
                    if (strCountry.equals("TW")) {
                        strLan = "ch";
                    }
                    param.setLan(strLan);
                    AboutActivity.this.mRequestId = RPCClient.getInstance().checkUpdate(param, AboutActivity.this);
                    return;
                }
                // Without a network connection no request is sent; only the error is shown.
                Utils.showError(AboutActivity.this, ErrorCode.NETWORK_ERROR);
            }
        });
        Button btnWelcome = (Button) findViewById(R.id.about_welcome);
        btnWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, LaunchActivity.class);
                intent.putExtra("FORCE_FIRST", true);
                AboutActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Reads the whole raw resource into a buffer sized by available() and decodes it as UTF-8; any
     * exception is printed and null is returned.
     */
    private String getGmidFromRaw() {
        InputStream in;
        String result = null;
        try {
            in = getResources().openRawResource(R.raw.gmid);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            result = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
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
     * A CANCEL result or a request id other than mRequestId is ignored; otherwise the id is
     * cleared first so a repeated reply for the same request is dropped.
     */
    private void onReply(final int result, final int requestCode, int requestId, final Object obj) {
        if (result == ErrorCode.CANCEL || this.mRequestId != requestId) {
            return;
        }
        this.mRequestId = -1;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loading dialog is removed for every reply that gets this far, whatever its
                // result.
                AboutActivity.this.removeDialog(AboutActivity.DIALOG_LOADING);
                switch (requestCode) {
                    case RequestCode.CHECK_UPDATE:
                        if (result == ErrorCode.REQUEST_SUCCESS) {
                            UpdateRes msgResult = (UpdateRes) obj;
                            msgResult.URLDecode();
                            // Version, URL and feature list are replaced together, so
                            // showUpdateDialog and the download use values from the same reply.
                            AboutActivity.this.listFun.clear();
                            AboutActivity.this.strVersion = msgResult.getVersion();
                            AboutActivity.this.strUpdateURL = msgResult.getUpdateurl();
                            if (msgResult.getLists() != null) {
                                for (UpdateRes.FunListItem item : msgResult.getLists()) {
                                    if (item != null) {
                                        AboutActivity.this.listFun.add(item.getFun());
                                    }
                                }
                            }
                            // Any value other than a case-insensitive "yes" marks the installed
                            // version as current.
                            if (msgResult.getIsnew().compareToIgnoreCase("yes") == 0) {
                                AboutActivity.this.bIsNew = true;
                            } else {
                                AboutActivity.this.bIsNew = false;
                            }
                            if (AboutActivity.this.showDialog) {
                                AboutActivity.this.showUpdateDialog();
                                return;
                            } else {
                                DownloadUtils.download(AboutActivity.this, AboutActivity.this.strUpdateURL);
                                return;
                            }
                        }
                        // A CHECK_UPDATE reply that did not succeed is reported through
                        // Utils.showError with its result code.
                        Utils.showError(AboutActivity.this, result);
                        return;
                    default:
                        return;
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
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setMessage(getString(R.string.loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                try {
                    // An exception from dismissing is only printed, so the request is still
                    // cancelled after it.
                    AboutActivity.this.dismissDialog(AboutActivity.DIALOG_LOADING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AboutActivity.this.cancel();
            }
        });
        return dialog;
    }

    /**
     * Cancels the pending request and resets the id so that a late reply is dropped by onReply.
     */
    private void cancel() {
        RPCClient.getInstance().cancel(this.mRequestId);
        this.mRequestId = -1;
    }

    /**
     * Shows the "already newest version" tip unless the reply marked a new version and gave a
     * version, a URL and at least one feature.
     */
    private void showUpdateDialog() {
        if (!this.bIsNew || this.strVersion == null || this.strUpdateURL == null || this.listFun.size() <= 0) {
            Utils.showTipInfo(this, getString(R.string.update_is_new_version));
            return;
        }
        if (this.listFun.size() >= 1) {
            String strMsg = "v" + this.strVersion + "\n";
            // Each item of the list holds one or more features, separated by ";".
            String[] funs = TextUtils.join(";", this.listFun).split(";");
            if (funs != null && funs.length != 0) {
                for (int i = 0; i < funs.length; i++) {
                    strMsg = strMsg + (i + 1) + "." + funs[i];
                    if (i != funs.length - 1) {
                        strMsg = strMsg + "\n";
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.update_title));
            builder.setMessage(strMsg);
            builder.setPositiveButton(R.string.update_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Download uses the URL kept from the reply; the negative button only closes
                    // the dialog.
                    DownloadUtils.download(AboutActivity.this, AboutActivity.this.strUpdateURL);
                }
            });
            builder.setNegativeButton(R.string.update_btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }
}
