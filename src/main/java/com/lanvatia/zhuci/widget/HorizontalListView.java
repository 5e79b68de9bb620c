/*
 * Wraps a horizontal LinearLayoutForListView inside a HorizontalScrollView, so adapter items form
 * one scrolling row. Gaps between items are middle dividers made from an empty GradientDrawable.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Shows the items of a ListAdapter side by side in one row, with a fixed gap
 * between them; scrolls horizontally when the row is wider than the view.
 */
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayoutForListView mRow;

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mRow = new LinearLayoutForListView(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		// Middle dividers only, so there are gaps between items but none at the row's ends.
		mRow.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		// wrap_content lets the row grow wider than this view, which is what makes it scroll.
		addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * @param space gap between two neighbouring items, in pixels
	 */
	public void setSpace(int space) {
		GradientDrawable gap = new GradientDrawable();
		// A drawable of width space and height 0 with no colour set acts as an invisible gap. For
		// example, 3 items with a space of 10 add 20px to the row.
		gap.setSize(space, 0);
		mRow.setDividerDrawable(gap);
	}

	public void setAdapter(ListAdapter adapter) {
		mRow.setAdapter(adapter);
	}
}
