package com.arcsoft.show.server.data;

/**
 * Collects share results for four targets and joins the chosen ones into one display message once
 * every chosen target has reported.
 */
public class ShareToRes {
	private String[] mSnsNames = new String[4];
	public String[] mResulets = new String[4];
	public boolean[] mChoose = new boolean[4];
	public boolean[] mIsGetRes = new boolean[4];
	
	private String mShowString = "";
	
	/**
	 * snsNames needs at least four entries, because showRes reads indices 0 to 3.
	 */
	public ShareToRes(String[] snsNames) {
		mChoose[0] = false;
		mChoose[1] = false;
		mChoose[2] = false;
		mChoose[3] = false;
		mIsGetRes[0] = false;
		mIsGetRes[1] = false;
		mIsGetRes[2] = false;
		mIsGetRes[3] = false;
		mSnsNames = snsNames;
	}
	
	/**
	 * Returns false with empty text at the first chosen target that has no result yet; otherwise
	 * appends name, result and a newline for each chosen target onto any earlier text, so call
	 * reset between rounds.
	 */
	public boolean showRes() {
		for (int i = 0; i < 4; i ++) {
			if (mChoose[i]) {
				if (!mIsGetRes[i]) {
					mShowString = "";
					return false;
				}
				mShowString += mSnsNames[i] + mResulets[i] + "\n";
			}
		}
		return true;
	}
	
	public String getShowString() {
		return mShowString.trim();
	}
	
	public void reset() {
		mIsGetRes[0] = false;
		mIsGetRes[1] = false;
		mIsGetRes[2] = false;
		mIsGetRes[3] = false;
		mShowString = "";
	}
}
