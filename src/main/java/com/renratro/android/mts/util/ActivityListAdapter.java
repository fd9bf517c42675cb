/*
 * Base list adapter over a screen's app list: rows are counted, fetched and identified by
 * position, and subclasses use the inflater to build each row.
 */
package com.renratro.android.mts.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.renratro.android.mts.apps.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over the scanned apps of a details screen; subclasses build the rows.
 */
public abstract class ActivityListAdapter extends BaseAdapter {
	protected final LayoutInflater inflater;
	private List<AppInfo> items = new ArrayList<AppInfo>();

	public ActivityListAdapter(Activity activity) {
		this.inflater = activity.getLayoutInflater();
	}

	/**
	 * The list is kept as given, not copied, and the view only redraws after notifyDataSetChanged.
	 */
	public void setItems(List<AppInfo> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
