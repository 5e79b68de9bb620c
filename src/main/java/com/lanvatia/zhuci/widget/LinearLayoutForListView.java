/*
 * Rebuilds all children from the adapter whenever setAdapter runs or the registered observer
 * reports a change or invalidation.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.LinearLayout;

/**
 * LinearLayout (vertical unless set otherwise) that shows one child per adapter item. Unlike a ListView
 * it does not scroll by itself, so it can sit inside a ScrollView.
 */
public class LinearLayoutForListView extends LinearLayout {

	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			bindViews();
		}

		@Override
		public void onInvalidated() {
			bindViews();
		}
	};

	public LinearLayoutForListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Replaces the shown items with one view per item of the adapter and follows
	 * its later data set changes. A null adapter clears the list.
	 */
	public void setAdapter(ListAdapter adapter) {
		// Unregistering the old adapter keeps it from rebuilding this layout after it has been
		// replaced.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		bindViews();
	}

	private void bindViews() {
		// Every change is a full rebuild: all children are removed and recreated.
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// convertView is always null, so no views are reused; the cost grows with the item
			// count.
			addView(mAdapter.getView(i, null, this));
		}
	}
}
