package com.renratro.android.mts.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * The sort spinner of the app details screen: orders the list by the chosen finding.
 */
class SortSelectionListener implements AdapterView.OnItemSelectedListener {
	private final AppDetailsActivity activity;

	SortSelectionListener(AppDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (activity.adapter != null) {
			activity.adapter.reloadData();
			activity.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
