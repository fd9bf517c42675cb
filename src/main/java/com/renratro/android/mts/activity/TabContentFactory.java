package com.renratro.android.mts.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renratro.android.mts.R;

/**
 * Builds one tab's list page and hands its views to the tab's adapter.
 */
class TabContentFactory implements TabHost.TabContentFactory {
	private final BaseTabbedActivity activity;
	private final BaseTabbedActivity.TabAdapter adapter;

	TabContentFactory(BaseTabbedActivity activity, BaseTabbedActivity.TabAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public View createTabContent(String tag) {
		View page = activity.inflater.inflate(activity.getListLayoutId(), null);
		adapter.listView = page.findViewById(android.R.id.list);
		adapter.emptyText = page.findViewById(R.id.healthscan_list_empty);
		adapter.totalText = page.findViewById(R.id.healthscan_list_total);
		adapter.titleText = page.findViewById(R.id.healthscan_list_title);
		adapter.noteText = page.findViewById(R.id.healthscan_list_note);
		adapter.listView.setAdapter(adapter);
		return page;
	}
}
