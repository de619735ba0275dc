package com.arcsoft.show.engine;

import android.content.Context;
import android.content.res.Resources;

import com.arcsoft.show.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The makeup feature catalogue: the feature groups (R.array.feature_groups) and, for each, the
 * feature keys of the array that R.array.feature_key_groups names for it.
 */
public class FeatureStore {

	private final List<String> mGroups = new ArrayList<String>();
	private final List<String[]> mKeys = new ArrayList<String[]>();

	/**
	 * Runs on Engine's loading thread. A missing array leaves the catalogue as far as it got.
	 */
	public void load(Context context) {
		mGroups.clear();
		mKeys.clear();
		Resources res = context.getResources();
		try {
			String pack = res.getResourcePackageName(R.array.feature_groups);
			String[] groups = res.getStringArray(R.array.feature_groups);
			String[] keyArrays = res.getStringArray(R.array.feature_key_groups);
			for (int i = 0; i < groups.length && i < keyArrays.length; i++) {
				int id = res.getIdentifier(keyArrays[i], "array", pack);
				mKeys.add(res.getStringArray(id));
				mGroups.add(groups[i]);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	public List<String> getGroups() {
		return mGroups;
	}

	public String[] getKeys(int group) {
		return mKeys.get(group);
	}
}
