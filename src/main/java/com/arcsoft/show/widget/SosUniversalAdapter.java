package com.arcsoft.show.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of sectioned list adapters: the subclass builds each row in getAmazingView, and
 * bindSectionHeader then shows the section header on the first row of every section. A list that
 * pins the current section's header on top binds it through configurePinnedHeader.
 */
public abstract class SosUniversalAdapter extends BaseAdapter implements SectionIndexer {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position,
				position == getPositionForSection(getSectionForPosition(position)));
		return view;
	}

	/** Shows or hides the section header inside the row view. */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/** Fills the pinned header for the section of position; alpha fades it out as it is pushed. */
	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
