/*
 * Builds the effect catalogue: loadStyles fills a StyleGroup from the styles_param array and loads
 * the separate original effect from p_organic, whose id is then forced to ORIGINAL_STYLE_ID.
 * Lookups return null until loadStyles has run. getNextStyle cycles through the group with a
 * stored index, getStyleRandom picks any entry, and getStyle finds by id, checking the original
 * first.
 */
package com.arcsoft.show.engine;

import android.content.Context;

import com.arcsoft.show.R;

import java.util.List;
import java.util.Random;

public class StyleMgr {

	private StyleGroup mStyleGroup;		//N种特效
	private Style	mOrganicStyle;		//原始特效
	private int mCurrentStyleIndex = -1;
	
	public void loadStyles(Context context) {
		mStyleGroup = new StyleGroup();
		mStyleGroup.loadStyles(context, R.array.styles_param, R.array.styles_sample, R.array.styles_name);
		
		mOrganicStyle = new Style(Style.INVALID_STYLE_ID, Style.INVALID_STYLE_ID, R.raw.p_organic, false);
		mOrganicStyle.load(context);
		// setId runs after load and turns the 0 sample id into 1, so getStyle(1) and isOrginal
		// match it; it stays non-standard and uncached.
		mOrganicStyle.setId(Style.ORIGINAL_STYLE_ID);
	}
	
	public StyleGroup getStyleGroup() {
		return mStyleGroup;
	}

	public int getCurrentStyleIndex() {
		return mCurrentStyleIndex;
	}
	
	public Style getStyleRandom() {
		if (mStyleGroup == null) {
			return null;
		}
		
		int count = mStyleGroup.getStyleCount();
		
		Random r = new Random(System.currentTimeMillis());
		int index = r.nextInt(count);
		if ((index < 0 || (index >= count))) {
			return null;
		}
		
		Style style = mStyleGroup.getStyle(index);
		return style;
	}
	
	public Style getNextStyle() {
		if (mStyleGroup == null) {
			return null;
		}
		
		int count = mStyleGroup.getStyleCount();
		// The index starts at -1, so the first call returns entry 0; after the last entry it wraps
		// to 0, e.g. with 3 styles: 0, 1, 2, 0.
		if (mCurrentStyleIndex < (count - 1)) {
			mCurrentStyleIndex++;
		} else {
			mCurrentStyleIndex = 0;
		}
		Style style = mStyleGroup.getStyle(mCurrentStyleIndex);
		
		return style;
	}
	
	public Style getStyle(int sampleid) {
		if (sampleid == Style.ORIGINAL_STYLE_ID) {
			return mOrganicStyle;
		} else {
			if (mStyleGroup == null) {
				return null;
			} else {
				List<Style> styles = mStyleGroup.getStyles();
				if (styles != null) {
					for (int i=0; i<styles.size(); i++) {
						Style s = styles.get(i);
						if (s.getId() == sampleid) {
							return s;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	public Style getOriginalStyle() {
		return mOrganicStyle;
	}

	public void invalidCache() {
		if (mStyleGroup != null) {
			mStyleGroup.invalidCache();
		}
	}
	
}
