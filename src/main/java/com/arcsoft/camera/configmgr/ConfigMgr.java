package com.arcsoft.camera.configmgr;

import java.util.HashMap;

/**
 * The camera's settings, by key. Values are Integers.
 */
public class ConfigMgr {
	/** flash: 0 auto, 1 off, 2 on */
	public static final int CONFIG_FLASH = 0x1001009;
	/** touch shot: 1 off, 2 on */
	public static final int CONFIG_TOUCH_SHOT = 0x1001027;

	private final HashMap<Integer, Integer> mConfigs = new HashMap<Integer, Integer>();

	public static class MConfigResult {
		public boolean bSupported;
		public Object value;
	}

	public ConfigMgr() {
		mConfigs.put(CONFIG_FLASH, 0);
		mConfigs.put(CONFIG_TOUCH_SHOT, 1);
	}

	/**
	 * An unknown key gives a result with bSupported false and a null value.
	 */
	public MConfigResult getConfig(int key) {
		MConfigResult res = new MConfigResult();
		res.value = mConfigs.get(key);
		res.bSupported = res.value != null;
		return res;
	}

	/**
	 * Only known keys are changed.
	 */
	public void setConfig(int key, int value) {
		if (mConfigs.containsKey(key)) {
			mConfigs.put(key, value);
		}
	}
}
