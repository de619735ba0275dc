package com.arcsoft.show.engine;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class StyleGroup {

	private List<Style> mStyles;
	
	/**
	 * Each array entry names a raw resource in the array's package. An unknown name resolves to 0,
	 * and that style is left with no parameters and id 0.
	 */
	void loadStyles(Context context, int paramGroupId, int sampleGroupId, int nameGroupId) {
    	mStyles = new ArrayList<Style>();
    	Resources res = context.getResources();
    	String packageName = res.getResourcePackageName(paramGroupId);
    	String[] filenames = res.getStringArray(paramGroupId);

    	for (int i=0; i<filenames.length; i++) {
    		int resId = res.getIdentifier(filenames[i], "raw", packageName);
    		int paramId = resId;
    		// No sample pictures come with the styles, so each takes its parameter file's id:
    		// the same on every launch and different for each style.
    		int sampleId = resId;
    		mStyles.add(new Style(0, sampleId, paramId, true));
    		Style s = mStyles.get(i);
    		s.load(context);
		}
	}
	
	public List<Style> getStyles() {
		return mStyles;
	}
	
	public int getStyleCount() {
		return mStyles == null ? 0 : mStyles.size();
	}
	
	/**
	 * Returns null past the end of the list or before loading.
	 */
	public Style getStyle( int index) {
		return (null != mStyles) && (mStyles.size() > index)
				? mStyles.get(index) : null;
	}

	public void invalidCache() {
		if (mStyles != null) {
			for (int i=0; i<mStyles.size(); i++) {
				Style style = mStyles.get(i);
				style.invalidCache();
			}
		}
	}
}
