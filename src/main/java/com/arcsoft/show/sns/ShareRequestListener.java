package com.arcsoft.show.sns;

import java.io.IOException;

/**
 * Result of Share.snsShare, one callback per call, delivered on the main thread. The response is
 * the network's answer body.
 */
public interface ShareRequestListener {
	public void onRequestComplete(String tag, String response);

	public void onRequestError(String tag, Exception error);

	public void onIOException(String tag, IOException error);
}
