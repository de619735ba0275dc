package com.arcsoft.show.engine;

import android.content.Context;

/**
 * The makeup feature catalogue that Engine builds and loads at start. Nothing in the app reads it,
 * so there is nothing to load.
 */
public class FeatureStore {

	/**
	 * Runs on Engine's loading thread.
	 */
	public void load(Context context) {
	}
}
