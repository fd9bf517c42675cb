/*
 * Shows a security report entry with two stored totals, memory freed and threats removed. Both are
 * read from SettingsStore each time the view is created.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

public class MetricsReportFragment extends SecurityReportEntryFragment {

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrLayout = R.layout.metrics_report_layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// super inflates metrics_report_layout, set in onInitializeAttributes, which the two
		// lookups below depend on.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		TextView freedMemoryTextView = rootView.findViewById(R.id.txt_total_memory_freed);
		showMemoryFreed(freedMemoryTextView);

		TextView threatsRemovedTextView = rootView.findViewById(R.id.txt_total_threats_removed);
		showThreatsRemoved(threatsRemovedTextView);

		return rootView;
	}

	private void showMemoryFreed(TextView view) {
		SettingsStore settingsStore = SettingsStore.getInstance(getContext());
		// Nothing is written when the layout lacks the view or no store is returned.
		if (view != null && settingsStore != null) {
			// The total is kept in MB and shown as such, e.g. "0 MB".
			view.setText(settingsStore.getTotalMemoryFreed() + " MB");
		}
	}

	private void showThreatsRemoved(TextView view) {
		SettingsStore settingsStore = SettingsStore.getInstance(getContext());
		if (view != null && settingsStore != null) {
			// Concatenating with an empty string renders the stored total as its string form.
			view.setText(settingsStore.getTotalThreatsRemoved() + "");
		}
	}


}
