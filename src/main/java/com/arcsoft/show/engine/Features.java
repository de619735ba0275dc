package com.arcsoft.show.engine;

import com.flurry.android.FlurryAgent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The features of a style's parameter text, the same text FlawlessFaceLib.LoadModel gets. Each
 * line is one feature: its name, then key=value pairs, separated by spaces, for example
 * "Blush enable=1 color=ff8080 alpha=40". Blank lines and lines starting with '#' are skipped.
 */
public class Features {

	private final Map<String, FeatureBase> mFeatures = new LinkedHashMap<String, FeatureBase>();

	public static class FeatureBase {
		private final String mName;
		private final Map<String, String> mValues = new LinkedHashMap<String, String>();

		FeatureBase(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/**
		 * A feature is on when its "enable" value is 1.
		 */
		public boolean isEnable() {
			return "1".equals(mValues.get("enable"));
		}
	}

	public void parse(String paramText) {
		for (String line : paramText.split("\r?\n")) {
			setFeature(line);
		}
	}

	public FeatureBase getFeature(String name) {
		return mFeatures.get(name);
	}

	/**
	 * Parses one feature line and puts it in place of the feature of the same name. Returns the
	 * new feature, or null for a blank or comment line.
	 */
	public FeatureBase setFeature(String param) {
		String line = param.trim();
		if (line.length() == 0 || line.startsWith("#")) {
			return null;
		}
		String[] parts = line.split("\\s+");
		FeatureBase feature = new FeatureBase(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				feature.mValues.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
		mFeatures.put(feature.mName, feature);
		return feature;
	}

	public boolean isHasEnable() {
		for (FeatureBase f : mFeatures.values()) {
			if (f.isEnable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs one Flurry event per enabled feature, named after it.
	 */
	public void logEvent() {
		for (FeatureBase f : mFeatures.values()) {
			if (f.isEnable()) {
				FlurryAgent.logEvent(f.getName());
			}
		}
	}
}
