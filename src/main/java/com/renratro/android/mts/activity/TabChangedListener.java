/*
 * Called by the TabHost whenever the current tab changes; it ignores the tab id it gets and calls
 * the activity's getApplicationHeaderView every time.
 */
package com.renratro.android.mts.activity;

import android.widget.TabHost;

/**
 * Reloads the tab that became current.
 */
class TabChangedListener implements TabHost.OnTabChangeListener {
	private final BaseTabbedActivity activity;

	TabChangedListener(BaseTabbedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTabChanged(String tabId) {
		activity.getApplicationHeaderView();
	}
}
