package com.arcsoft.show.server.data;

/**
 * The signed-in user as Config stores it. The fields are public and set directly; reset clears
 * them all and sets the id back to 0 (Config.INVALID_ID, signed out).
 */
public class UserInfo {
    public int mUserID;
    public String mAccessToken;
    public String mEmail;
    public String mUserName;
    public String mVerify;
    public String mSex;
    public String mCountry;
    public String mState;
    public String mCity;
    public String mRegion;
    public String mAddress;
    public String mZipcode;
    public String mMoblie;
    public String mQQ;
    public String mBirthday;
    public String mProfileImageUrl;
    public String mSnsAccount;

    public void reset() {
        mUserID = 0;
        mAccessToken = null;
        mEmail = null;
        mUserName = null;
        mVerify = null;
        mSex = null;
        mCountry = null;
        mState = null;
        mCity = null;
        mRegion = null;
        mAddress = null;
        mZipcode = null;
        mMoblie = null;
        mQQ = null;
        mBirthday = null;
        mProfileImageUrl = null;
        mSnsAccount = null;
    }
}
