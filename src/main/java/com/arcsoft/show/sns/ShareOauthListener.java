package com.arcsoft.show.sns;

import android.os.Bundle;

/**
 * Result of Share.snsBind, delivered on the main thread. On success values holds "user", the
 * display name of the bound account.
 */
public interface ShareOauthListener {
	public void onOauthComplete(String tag, Bundle values);

	public void onOauthError(String tag, String error);

	public void onOauthCancel(String tag, Bundle values);
}
