/*
 * Base for single-list screens. On each resume it loads apps, sorts them with the subclass's
 * comparator and hands them to one ActivityListAdapter, creating and attaching the adapter on the
 * first call. Subclasses provide the layout, the adapter, the comparator and the item source.
 */
package com.renratro.android.mts.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.BaseAdapter;

import com.renratro.android.mts.apps.AppComparator;
import com.renratro.android.mts.apps.AppInfo;

import java.util.Collections;
import java.util.List;

public abstract class BasePerformanceDetailsActivity extends BaseAfterScanActivity {

    public com.renratro.android.mts.util.ActivityListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
    }

    public abstract int getLayoutId();

    @Override
    protected void getApplicationHeaderView() {
    	
        List<AppInfo> appList = loadItems();
        Collections.sort(appList, getComparator());
		if (adapter == null) {
			// createAdapter must return an ActivityListAdapter, or this cast throws
			// ClassCastException.
			adapter = (com.renratro.android.mts.util.ActivityListAdapter) createAdapter();
			adapter.setItems(appList);
			getListView().setAdapter(adapter);
		} else {
			adapter.setItems(appList);
			adapter.notifyDataSetChanged();
		}
    }

    public abstract BaseAdapter createAdapter();

    protected abstract AppComparator getComparator();

    protected abstract List<AppInfo> loadItems();

}
