/*
 * A ListView whose height can switch to the full height of its rows. setExpanded stores the mode
 * and asks for a new layout. onMeasure then measures with an AT_MOST bound instead of the parent's
 * height and writes the result into the layout params.
 */
package com.selralia.woootrip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that, once expanded, measures all its rows and takes their whole height, so it can
 * sit inside a ScrollView without scrolling by itself.
 */
public class ExpandableListView extends ListView {

	private boolean expanded = false;

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// The largest size a MeasureSpec can carry (30 bits), so every row is measured.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
			// Writing the measured height into the layout params makes the parent lay the list out
			// at that full height.
			getLayoutParams().height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
