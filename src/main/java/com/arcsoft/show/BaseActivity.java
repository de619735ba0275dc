/*
 * Base for the app's screens: it adds slide transitions to starting and finishing activities,
 * starts and ends Flurry sessions in onStart and onStop, and turns search requests off. It also
 * records usage sessions in AnalyticsProvider. onPause saves the pause time in the "analytics"
 * preferences, and onResume compares it with the current time to either continue the open session
 * or close it and insert a new one.
 */
package com.arcsoft.show;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.arcsoft.provider.AnalyticsProvider;
import com.flurry.android.FlurryAgent;

public class BaseActivity extends FragmentActivity {
    /**
     * Gap in milliseconds (one minute) under which a resume continues the current session.
     */
    private static final long MAX_TIME_DURATION = 60000;
    /**
     * Preference key holding the last pause time as a decimal string of milliseconds.
     */
    private static final String SP_ANALTYTICS_LAST_OUT_TIME = "analytics_last_time";
    private static final String TAG = "BaseActivity";
    private SharedPreferences sp;

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // New screens slide in from the right and the old one leaves to the left; finish plays the
        // reverse.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sp is created here; onResume and onPause check it for null before use.
        this.sp = getSharedPreferences("analytics", MODE_PRIVATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // Records usage sessions: a reopen within MAX_TIME_DURATION of the last pause continues the session,
    // otherwise the open session is closed with the last pause time and a new one is started.
    @Override
    protected void onResume() {
        super.onResume();
        if (this.sp != null) {
            String strAnalytics = this.sp.getString(SP_ANALTYTICS_LAST_OUT_TIME, null);
            // No stored pause time: a row is inserted with open set to now and close set to -1,
            // which marks a session still open.
            if (strAnalytics == null) {
                long lCurrent = System.currentTimeMillis();
                ContentValues contentValues = new ContentValues();
                contentValues.put("open", lCurrent);
                contentValues.put("close", -1);
                Uri uri = getContentResolver().insert(AnalyticsProvider.AnalyticsUri.CONTENT_URI, contentValues);
                if (uri != null) {
                    Log.i(TAG, "[onResume] - Insert New Time : Open = " + lCurrent + ", Close = -1; DB URI = " + uri.toString());
                    return;
                }
                return;
            }
            long lCurrent = System.currentTimeMillis();
            long lLastTime = Long.parseLong(strAnalytics);
            Log.i(TAG, "[onResume] - Last Close Time = " + lLastTime + ", Current Open Time = " + lCurrent);
            // Example: paused at 1000000 and resumed at 1030000 gives 30000, below 60000, so only
            // the key is removed and the open row stays as it is.
            if (lCurrent - lLastTime < MAX_TIME_DURATION) {
                this.sp.edit().remove(SP_ANALTYTICS_LAST_OUT_TIME).commit();
                Log.i(TAG, "[onResume] - Current Open Time is too close to Last Close Time, Remove them");
                return;
            }
            // Only the newest row, by _id, is read.
            Cursor c = getContentResolver().query(AnalyticsProvider.AnalyticsUri.CONTENT_URI, null, null, null, "_id DESC LIMIT 1");
            if (c != null && c.moveToFirst()) {
                int indexID = c.getColumnIndex("_id");
                int indexOpenTime = c.getColumnIndex("open");
                int indexCloseTime = c.getColumnIndex("close");
                // A missing column ends the method without writing anything.
                if (indexID == -1 || indexOpenTime == -1 || indexCloseTime == -1) {
                    c.close();
                    return;
                }
                long _id = c.getLong(indexID);
                long lOpenTime = c.getLong(indexOpenTime);
                long lCloseTime = c.getLong(indexCloseTime);
                c.close();
                // Only a newest row still marked open (close -1) is closed. Example: last pause
                // 1000000, now 1100000 gives 100000, so that row gets close 1000000 and a new row
                // opens at 1100000.
                if (_id > 0 && lOpenTime > 0 && lCloseTime == -1) {
                    Uri uri = ContentUris.withAppendedId(AnalyticsProvider.AnalyticsUri.CONTENT_URI, _id);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("close", lLastTime);
                    getContentResolver().update(uri, contentValues, null, null);
                    contentValues.clear();
                    contentValues.put("open", lCurrent);
                    contentValues.put("close", -1);
                    getContentResolver().insert(AnalyticsProvider.AnalyticsUri.CONTENT_URI, contentValues);
                }
            } else if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        long lCurrent = System.currentTimeMillis();
        if (this.sp != null && this.sp.edit() != null) {
            // Each pause overwrites the stored time, and commit writes it synchronously.
            this.sp.edit().putString(SP_ANALTYTICS_LAST_OUT_TIME, String.valueOf(lCurrent)).commit();
        }
        Log.i(TAG, "[onPause] - SharedPreferences put Close Time = " + lCurrent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means no search is started from any screen built on this class.
        return false;
    }
}
