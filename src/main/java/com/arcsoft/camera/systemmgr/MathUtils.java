package com.arcsoft.camera.systemmgr;

import com.arcsoft.camera.engine.def.MSize;

import java.util.Arrays;
import java.util.Comparator;

public class MathUtils {

	/**
	 * Returns a copy sorted by area, largest first, so [0] is the largest size.
	 */
	public static MSize[] sortMSizeArray(MSize[] sizes) {
		MSize[] sorted = sizes.clone();
		Arrays.sort(sorted, new Comparator<MSize>() {
			@Override
			public int compare(MSize a, MSize b) {
				return Long.compare((long) b.width * b.height, (long) a.width * a.height);
			}
		});
		return sorted;
	}

	/**
	 * The largest size that fits within target. Mode 1 also asks for target's aspect ratio, within
	 * 5%. Returns fallback when no size qualifies.
	 */
	public static MSize getPreferredResolution(MSize[] sizes, MSize target, MSize fallback, int mode) {
		MSize best = null;
		float targetRatio = target.width * 1.f / target.height;
		for (MSize s : sizes) {
			if (s.width > target.width || s.height > target.height) {
				continue;
			}
			if (mode == 1 && Math.abs(s.width * 1.f / s.height - targetRatio) > targetRatio * 0.05f) {
				continue;
			}
			if (best == null || (long) s.width * s.height > (long) best.width * best.height) {
				best = s;
			}
		}
		return best != null ? best : fallback;
	}
}
