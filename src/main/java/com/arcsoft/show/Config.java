/*
 * Keeps app settings and the signed-in user's profile in Android SharedPreferences, behind one
 * lazily created shared instance. init must run first: it saves the Context and, through
 * getUserInfo, opens the main "setting" file into mPreferences, which almost every other method
 * reads or writes. Profile data goes from a UserInfo into that file through storeUserInfo, and
 * comes back into one reused UserInfo object through getUserInfo. isLogin and the upload methods
 * read that object. Upload details sit in a second file named after the current user ID, and fall
 * back to the profile's mobile and QQ entries when that file holds none.
 */
package com.arcsoft.show;

import android.content.Context;
import android.content.SharedPreferences;

import com.arcsoft.show.server.data.UploadInfo;
import com.arcsoft.show.server.data.UserInfo;

public class Config
{
    /**
     * Means no user. It is the default when the user_id key is missing, and isLogin and getUserId
     * treat it as logged out.
     */
    public static final int INVALID_ID = 0;
    private static final String PREFERENCE_FILE = "setting";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_IS_FIRST_CAMERA = "first_camera";
    private static final String KEY_IS_FIRST_MEIZHUANG = "first_mz";
    private static final String KEY_IS_FIRST_UNDO = "is_first_undo";
    private static final String KEY_IS_SHOW_ADJUST_FACE_SAMPLE = "is_show_adjust_face_sample";
    private static final String KEY_LAST_TOP_SHOW = "last_top_show";
    private static final String KEY_PREVIEW_FIX = "preview_fix";
    private static final String KEY_CAPTURE_FIX = "capture_fix";
    private static final String KEY_GMID = "gmid";
    private static final String KEY_AUTO_SAVE = "auto_save";
    /**
     * The stored key text differs from the constant's name, and values already saved live under
     * this text. Changing it would leave them unread.
     */
    private static final String KEY_USER_NAME = "first_name";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_VERIFY = "verify";
    private static final String KEY_SEX = "sex";
    private static final String KEY_COUNTRY = "country";
    /**
     * As with the user name key, the saved key is this exact text, so existing profiles are found
     * only while it stays unchanged.
     */
    private static final String KEY_STATE = "sate";
    private static final String KEY_CITY = "city";
    private static final String KEY_REGION = "region";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ZIPCODE = "zipcode";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_QQ = "qq";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_PROFILE_IMAGE = "profile_image_url";
    private static final String KEY_SNS_ACCOUNT = "sns_account";
    private static final String KEY_UPLOAD_QQ = "upload_qq";
    private static final String KEY_UPLOAD_WEIBO = "upload_weibo";
    private static final String KEY_UPLOAD_MOBILE = "upload_mobile";
    /**
     * The single profile object that getUserInfo fills and returns on every call. Anyone holding
     * an earlier return sees later refreshes, because it is the same instance.
     */
    private UserInfo mUserInfo;
    /**
     * The single upload object that getUploadInfo refills and returns. It stays null until
     * getUploadInfo first runs.
     */
    private UploadInfo mUploadInfo;
    /**
     * Handle to the main "setting" file. It is null until getUserInfo runs, so init must come
     * before any flag or profile method.
     */
    private SharedPreferences mPreferences;
    private static Config sInstance;
    /**
     * Per-field caches of the profile. storeUserInfo overwrites them from the argument, and
     * getUserInfo overwrites them from the file.
     */
    private int mUserID;
    private String mUserName;
    private String mAccessToken;
    private String mEmail;
    private String mVerify;
    private String mSex;
    private String mCountry;
    private String mState;
    private String mCity;
    private String mRegion;
    private String mAddress;
    private String mZipcode;
    private String mMobile;
    private String mQQ;
    private String mBirthday;
    private String mProfileImageUrl;
    private String mSnsAccount;
    /**
     * Caches for the upload fields, overwritten by storeUploadInfo and getUploadInfo.
     */
    private String mUploadQQ;
    private String mUploadWeibo;
    private String mUploadMobile;
    private Context mContext;
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Config getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new Config();
        }
        
        return sInstance;
    }
    
    /**
     * initialize preference object;
     */
    public void init(Context context)
    {
        // The Context must be set before the call below, because getUserInfo opens the preference
        // file through it and assigns mPreferences.
        mContext = context;
        
        // init UserInfo
        mUserInfo = getUserInfo();
    }
    
    public void uninit()
    {
        
    }
    
    /**
     * Returns whether the "FIRSTIN-" flag for name is still unset or true, and clears it on the
     * way when set is true. For example, needShow("x", true) returns true once, and then false on
     * every later call until setNeedShow("x", true).
     */
    public boolean needShow(String name, boolean set)
    {
        boolean ret = mPreferences.getBoolean("FIRSTIN-" + name, true);
        if (ret && set)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("FIRSTIN-" + name, false);
            // apply writes to disk in the background. The in-memory preferences already hold
            // false, so the next read in this process sees it at once.
            editor.apply();
        }
        return ret;
    }
    
    /**
     * Writes the same key that needShow reads. Passing true makes needShow report true again.
     */
    public void setNeedShow(String name, boolean needShow)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("FIRSTIN-" + name, needShow);
        editor.apply();
    }
    
    /**
     * Copies every field into the member caches and writes it to the main file. The user ID is
     * always written. A null string leaves that field's earlier stored value in place, except
     * region, which is removed. mUserInfo is not touched here, which is why setUserInfo reloads
     * afterwards.
     */
    public void storeUserInfo(UserInfo userInfo)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        
        mUserID = userInfo.mUserID;
        editor.putInt(KEY_USER_ID, mUserID);
        
        mAccessToken = userInfo.mAccessToken;
        if (mAccessToken != null)
        {
            editor.putString(KEY_ACCESS_TOKEN, mAccessToken);
        }
        
        mEmail = userInfo.mEmail;
        if (mEmail != null)
        {
            editor.putString(KEY_EMAIL, mEmail);
        }
        
        mUserName = userInfo.mUserName;
        if (mUserName != null)
        {
            editor.putString(KEY_USER_NAME, mUserName);
        }
        
        mVerify = userInfo.mVerify;
        if (mVerify != null)
        {
            editor.putString(KEY_VERIFY, mVerify);
        }
        
        mSex = userInfo.mSex;
        if (mSex != null)
        {
            editor.putString(KEY_SEX, mSex);
        }
        
        mCountry = userInfo.mCountry;
        if (mCountry != null)
        {
            editor.putString(KEY_COUNTRY, mCountry);
        }
        
        mState = userInfo.mState;
        if (mState != null)
        {
            editor.putString(KEY_STATE, mState);
        }
        
        mCity = userInfo.mCity;
        if (mCity != null)
        {
            editor.putString(KEY_CITY, mCity);
        }
        
        // Region is the only field whose stored value is deleted when the new value is null. Any
        // other null field keeps what was saved before.
        mRegion = userInfo.mRegion;
        if (mRegion != null)
        {
            editor.putString(KEY_REGION, mRegion);
        }
        else
        {
            editor.remove(KEY_REGION);
        }
        
        mAddress = userInfo.mAddress;
        if (mAddress != null)
        {
            editor.putString(KEY_ADDRESS, mAddress);
        }
        
        mZipcode = userInfo.mZipcode;
        if (mZipcode != null)
        {
            editor.putString(KEY_ZIPCODE, mZipcode);
        }
        
        mMobile = userInfo.mMoblie;
        if (mMobile != null)
        {
            editor.putString(KEY_MOBILE, mMobile);
        }
        
        mQQ = userInfo.mQQ;
        if (mQQ != null)
        {
            editor.putString(KEY_QQ, mQQ);
        }
        
        mBirthday = userInfo.mBirthday;
        if (mBirthday != null)
        {
            editor.putString(KEY_BIRTHDAY, mBirthday);
        }
        
        mProfileImageUrl = userInfo.mProfileImageUrl;
        if (mProfileImageUrl != null)
        {
            editor.putString(KEY_PROFILE_IMAGE, mProfileImageUrl);
        }
        
        mSnsAccount = userInfo.mSnsAccount;
        if (mSnsAccount != null)
        {
            editor.putString(KEY_SNS_ACCOUNT, mSnsAccount);
        }
        
        // commit writes synchronously, so a getUserInfo call right after this one reads the new
        // values.
        editor.commit();
    }
    
    /**
     * Removes every profile key that storeUserInfo writes, and leaves the feature flags, GMID and
     * upload files in place. The member caches keep their values until getUserInfo next reads the
     * file.
     */
    public void removeUserInfo()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_ACCESS_TOKEN);
        editor.remove(KEY_EMAIL);
        editor.remove(KEY_USER_NAME);
        editor.remove(KEY_VERIFY);
        editor.remove(KEY_SEX);
        editor.remove(KEY_COUNTRY);
        editor.remove(KEY_STATE);
        editor.remove(KEY_CITY);
        editor.remove(KEY_REGION);
        editor.remove(KEY_ADDRESS);
        editor.remove(KEY_ZIPCODE);
        editor.remove(KEY_MOBILE);
        editor.remove(KEY_QQ);
        editor.remove(KEY_BIRTHDAY);
        editor.remove(KEY_PROFILE_IMAGE);
        editor.remove(KEY_SNS_ACCOUNT);
        
        editor.commit();
        
        mUserInfo.reset();
    }
    
    public void setUserInfo(UserInfo userInfo)
    {
        storeUserInfo(userInfo);
        // The shared mUserInfo, which isLogin and the upload file read, takes the stored values.
        getUserInfo();
    }
    
    /**
     * Opens the main file again and reloads every profile field, using INVALID_ID for a missing ID
     * and null for missing strings. It then copies the values into the shared mUserInfo, creating
     * it only on the first call. This method is also what sets mPreferences for the rest of the
     * class.
     */
    public UserInfo getUserInfo()
    {
        mPreferences = mContext.getSharedPreferences(PREFERENCE_FILE,
                Context.MODE_PRIVATE);
        mUserID = mPreferences.getInt(KEY_USER_ID, INVALID_ID);
        mAccessToken = mPreferences.getString(KEY_ACCESS_TOKEN, null);
        mEmail = mPreferences.getString(KEY_EMAIL, null);
        mUserName = mPreferences.getString(KEY_USER_NAME, null);
        mVerify = mPreferences.getString(KEY_VERIFY, null);
        mSex = mPreferences.getString(KEY_SEX, null);
        mCountry = mPreferences.getString(KEY_COUNTRY, null);
        mState = mPreferences.getString(KEY_STATE, null);
        mCity = mPreferences.getString(KEY_CITY, null);
        mRegion = mPreferences.getString(KEY_REGION, null);
        mAddress = mPreferences.getString(KEY_ADDRESS, null);
        mZipcode = mPreferences.getString(KEY_ZIPCODE, null);
        mMobile = mPreferences.getString(KEY_MOBILE, null);
        mQQ = mPreferences.getString(KEY_QQ, null);
        mBirthday = mPreferences.getString(KEY_BIRTHDAY, null);
        mProfileImageUrl = mPreferences.getString(KEY_PROFILE_IMAGE, null);
        mSnsAccount = mPreferences.getString(KEY_SNS_ACCOUNT, null);
        
        // The same object is reused, so references from init or earlier calls stay current instead
        // of going stale.
        if (mUserInfo == null)
        {
            mUserInfo = new UserInfo();
        }
        mUserInfo.mUserID = mUserID;
        mUserInfo.mAccessToken = mAccessToken;
        mUserInfo.mEmail = mEmail;
        mUserInfo.mUserName = mUserName;
        mUserInfo.mVerify = mVerify;
        mUserInfo.mSex = mSex;
        mUserInfo.mCountry = mCountry;
        mUserInfo.mState = mState;
        mUserInfo.mCity = mCity;
        mUserInfo.mRegion = mRegion;
        mUserInfo.mAddress = mAddress;
        mUserInfo.mZipcode = mZipcode;
        mUserInfo.mMoblie = mMobile;
        mUserInfo.mQQ = mQQ;
        mUserInfo.mBirthday = mBirthday;
        mUserInfo.mProfileImageUrl = mProfileImageUrl;
        mUserInfo.mSnsAccount = mSnsAccount;
        
        return mUserInfo;
    }
    
    /**
     * Logged in means the shared object exists and holds a nonzero ID. A removed or never stored
     * user_id loads as INVALID_ID and reads as logged out.
     */
    public boolean isLogin()
    {
        return mUserInfo != null && mUserInfo.mUserID != INVALID_ID;
    }
    
    /**
     * Changes only the in-memory object, and nothing is written to the file. The next getUserInfo
     * replaces it with the stored user_id. Until then, the upload methods use this ID to choose
     * their file.
     */
    public void setUserId(int userId)
    {
        if (mUserInfo == null)
        {
            mUserInfo = new UserInfo();
        }
        mUserInfo.mUserID = userId;
    }
    
    public int getUserId()
    {
        return mUserInfo == null ? INVALID_ID : mUserInfo.mUserID;
    }
    
    /**
     * Compares the built-in code with the one saved last time, which defaults to 0 on a fresh
     * install. On a mismatch it saves the new code and returns true. Every later call returns
     * false until the built-in value changes.
     */
    public boolean isFirstLaunch()
    {
        boolean result = false;
        int curVersionCode = 49;
        int lastVersionCode = mPreferences.getInt(KEY_LAST_VERSION, 0);
        
        if (curVersionCode != lastVersionCode)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(KEY_LAST_VERSION, curVersionCode);
            editor.commit();
            result = true;
        }
        
        return result;
    }
    
    /**
     * Defaults to true, so a fresh install reports a first camera use until setFirstCamera(false)
     * is committed.
     */
    public boolean isFirstCamera()
    {
        return mPreferences.getBoolean(KEY_IS_FIRST_CAMERA, true);
    }
    
    public void setFirstCamera(boolean isFirst)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_FIRST_CAMERA, isFirst);
        editor.commit();
    }
    
    /**
     * Also defaults to true when the key has never been written.
     */
    public boolean isFirstMeiZhuang()
    {
        return mPreferences.getBoolean(KEY_IS_FIRST_MEIZHUANG, true);
    }
    
    public void setFirstMeiZhuang(boolean isFirst)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_FIRST_MEIZHUANG, isFirst);
        editor.commit();
    }
    
    public void setAutoSave(boolean autoSave)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_AUTO_SAVE, autoSave);
        editor.commit();
    }
    
    /**
     * Unlike the first-use flags, this one defaults to false, so auto save stays off until it is
     * turned on.
     */
    public boolean isAutoSave()
    {
        return mPreferences.getBoolean(KEY_AUTO_SAVE, false);
    }
    
    /**
     * Defaults to true, so the sample is shown until it is turned off.
     */
    public boolean isShowAdjustFaceSample()
    {
        return mPreferences.getBoolean(KEY_IS_SHOW_ADJUST_FACE_SAMPLE, true);
    }
    
    public void setShowAdjustFaceSample(boolean isShow)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_SHOW_ADJUST_FACE_SAMPLE, isShow);
        editor.commit();
    }
    
    /**
     * Defaults to true until setFirstUndo(false) is committed.
     */
    public boolean isFirstUndo()
    {
        return mPreferences.getBoolean(KEY_IS_FIRST_UNDO, true);
    }
    
    public void setFirstUndo(boolean isFirst)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_IS_FIRST_UNDO, isFirst);
        editor.commit();
    }
    
    /**
     * Uses a literal key rather than a KEY_ constant. getTopShowMD5 must keep the same text to
     * read the value back.
     */
    public void setTopShowMD5(String md5)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("TOP_SHOW_MD5", md5);
        editor.commit();
    }
    
    public String getTopShowMD5()
    {
        return mPreferences.getString("TOP_SHOW_MD5", null);
    }
    
    /**
     * The key text here must match getTopShowName for the name to be read back.
     */
    public void setTopShowName(String name)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("TOP_SHOW_NAME", name);
        editor.commit();
    }
    
    public String getTopShowName()
    {
        return mPreferences.getString("TOP_SHOW_NAME", null);
    }
    
    public void setLastTopShow(int lastTopShow)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_LAST_TOP_SHOW, lastTopShow);
        editor.commit();
    }
    
    /**
     * A result of -1 means no value has ever been saved.
     */
    public int getLastTopShow()
    {
        return mPreferences.getInt(KEY_LAST_TOP_SHOW, -1);
    }
    
    public void setPreviewFix(int previewFix)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_PREVIEW_FIX, previewFix);
        editor.commit();
    }
    
    /**
     * A result of 0 means no value has been saved. The same holds for getCaptureFix.
     */
    public int getPreviewFix()
    {
        return mPreferences.getInt(KEY_PREVIEW_FIX, 0);
    }
    
    public void setCaptureFix(int captureFix)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(KEY_CAPTURE_FIX, captureFix);
        editor.commit();
    }
    
    public int getCaptureFix()
    {
        return mPreferences.getInt(KEY_CAPTURE_FIX, 0);
    }
    
    public void setGmid(String gmid)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(KEY_GMID, gmid);
        editor.commit();
    }
    
    /**
     * Returns null until setGmid has stored a value.
     */
    public String getGmid()
    {
        return mPreferences.getString(KEY_GMID, null);
    }
    
    /**
     * Stores only and refreshes nothing. getUploadInfo rereads the file when it is called.
     */
    public void setUploadInfo(UploadInfo uploadInfo)
    {
        storeUploadInfo(uploadInfo);
    }
    
    /**
     * Writes into a file of its own, named by the current user's ID, so each account keeps
     * separate upload details. A null field leaves the earlier stored value in place.
     */
    private void storeUploadInfo(UploadInfo uploadInfo)
    {
        // The ID becomes the file name in decimal form. User 1234 uses file "1234", and a
        // logged-out state writes to file "0".
        String userId = String.valueOf(mUserInfo.mUserID);
        SharedPreferences preferences = mContext.getSharedPreferences(userId,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        
        mUploadQQ = uploadInfo.mUploadQQ;
        if (mUploadQQ != null)
        {
            editor.putString(KEY_UPLOAD_QQ, mUploadQQ);
        }
        
        mUploadWeibo = uploadInfo.mUploadWeibo;
        if (mUploadWeibo != null)
        {
            editor.putString(KEY_UPLOAD_WEIBO, mUploadWeibo);
        }
        
        mUploadMobile = uploadInfo.mUploadMobile;
        if (mUploadMobile != null)
        {
            editor.putString(KEY_UPLOAD_MOBILE, mUploadMobile);
        }
        
        editor.commit();
    }
    
    /**
     * Reads the three upload fields from the current user's file and copies them into the shared
     * mUploadInfo, creating it only on the first call.
     */
    public UploadInfo getUploadInfo()
    {
        String userId = String.valueOf(mUserInfo.mUserID);
        SharedPreferences preferences = mContext.getSharedPreferences(userId,
                Context.MODE_PRIVATE);
        mUploadQQ = preferences.getString(KEY_UPLOAD_QQ, null);
        mUploadWeibo = preferences.getString(KEY_UPLOAD_WEIBO, null);
        mUploadMobile = preferences.getString(KEY_UPLOAD_MOBILE, null);
        
        // The fallback runs only when all three are missing. It takes mobile and QQ from the
        // profile in the main file, while weibo stays null. If even one upload field exists, no
        // fallback happens.
        if (mUploadQQ == null && mUploadWeibo == null && mUploadMobile == null)
        {
            mPreferences = mContext.getSharedPreferences(PREFERENCE_FILE,
                    Context.MODE_PRIVATE);
            mUploadMobile = mPreferences.getString(KEY_MOBILE, null);
            mUploadQQ = mPreferences.getString(KEY_QQ, null);
        }
        
        if (mUploadInfo == null)
        {
            mUploadInfo = new UploadInfo();
        }
        
        mUploadInfo.mUploadQQ = mUploadQQ;
        mUploadInfo.mUploadWeibo = mUploadWeibo;
        mUploadInfo.mUploadMobile = mUploadMobile;
        
        return mUploadInfo;
    }
    
    /**
     * Deletes the three upload keys from the current user's file. After this, getUploadInfo falls
     * back to the profile's mobile and QQ again.
     */
    public void removeUploadInfo()
    {
        // The upload details live in the user's own file, where storeUploadInfo keeps them.
        SharedPreferences.Editor editor = mContext.getSharedPreferences(String.valueOf(mUserInfo.mUserID),
                Context.MODE_PRIVATE).edit();
        
        editor.remove(KEY_UPLOAD_QQ);
        editor.remove(KEY_UPLOAD_WEIBO);
        editor.remove(KEY_UPLOAD_MOBILE);
        
        editor.commit();
        
        mUploadInfo.reset();
    }
    
}
