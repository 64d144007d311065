/*
 * Adds one child per adapter item, top to bottom. setAdapter moves the observer to the new adapter
 * and builds at once, and every change or invalidation of the data rebuilds all the children.
 */
package com.galveto.app.ui.incall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/** Vertical list of the adapter's views, rebuilt when the adapter's data changes. */
public class InCallInfoGrid extends LinearLayout {
	private BaseAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public InCallInfoGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(BaseAdapter newAdapter) {
		// The old adapter is detached first so it can no longer trigger rebuilds here. newAdapter
		// must not be null.
		terminate();
		adapter = newAdapter;
		adapter.registerDataSetObserver(observer);
		rebuild();
	}

	public void terminate() {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
			adapter = null;
		}
	}

	private void rebuild() {
		// The old children are kept so getView can reuse the view at the same position. With 3 old
		// children and 5 items, positions 3 and 4 get null.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViews();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			addView(adapter.getView(i, i < old.length ? old[i] : null, this));
		}
	}
}
