/*
 * Hosts two tabs, each backed by its own TabAdapter list of apps, and leaves the data, sort key,
 * layouts and row details to subclasses. onCreate builds the tabs and selects the first. Each
 * getApplicationHeaderView call loads items, sorts them with getComparator, and hands them only to
 * the current tab's adapter, switching between the list and an empty message. The same comparator
 * also gives each row its usage value, so the sort order and the indicators agree.
 */
package com.renratro.android.mts.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppComparator;
import com.renratro.android.mts.apps.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseTabbedActivity extends BaseAfterScanActivity{

    private TabHost tabHost;
	private TabAdapter[] tabAdapters;
	LayoutInflater inflater;
    
    /**
     * Subclasses return false to show the second tab as a blank, disabled tab.
     */
    protected boolean isSecondTabEnabled() {
    	return true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getMainLayoutId());

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Index 0 serves the "device" tab and index 1 the "sdCard" tab, matching getCurrentTab,
        // which is used to index this array.
        tabAdapters = new TabAdapter[]{new TabAdapter(), new TabAdapter()};
        
        final boolean tab2Enabled = isSecondTabEnabled();

        tabHost = findViewById(R.id.healthscan_tabhost);
        tabHost.setup();      
        addTab("device",  getString(R.string.memory_battery_tab1_label), tabAdapters[0], true);
        addTab("sdCard",  getString(R.string.memory_battery_tab2_label), tabAdapters[1], tab2Enabled);
        
        tabHost.setOnTabChangedListener(new TabChangedListener(this));
        tabHost.setCurrentTab(0);
        
        // addTab only swaps the layout and blanks the label; the tab itself is disabled here
        // through its indicator view at index 1.
        if (!tab2Enabled) {
            final TabWidget tabWidget = tabHost.getTabWidget();
            tabWidget.getChildAt(1).setEnabled(false);            
        }
	}
	
	@Override
	protected void getApplicationHeaderView() {
		// The other tab's adapter keeps its previous list, so switching tabs needs another call to
		// refresh it.
		List<AppInfo> items = loadItems();
		Collections.sort(items, getComparator());
		// listView and emptyText are read here but never assigned in this class, and they must be
		// set before this runs; each adapter is handed to a TabContentFactory in addTab.
		TabAdapter activeTabAdapter = tabAdapters[getCurrentTabIndex()];
		activeTabAdapter.items = items;
		if (items.size() > 0) {
			activeTabAdapter.listView.setVisibility(View.VISIBLE);
			activeTabAdapter.emptyText.setVisibility(View.GONE);
		} else {
			activeTabAdapter.listView.setVisibility(View.GONE);
			activeTabAdapter.emptyText.setVisibility(View.VISIBLE);
			activeTabAdapter.emptyText.setText(getNoItemsId());
		}
		updateTabVisibility(activeTabAdapter);
		activeTabAdapter.notifyDataSetChanged();
	}

	protected void updateTabVisibility(TabAdapter activeTabAdapter) {
		// The total text shows only on the second tab (index 1).
		if (1 == getCurrentTabIndex()) {
			getUsedTextView(getCurrentTabIndex()).setVisibility(View.VISIBLE);
		} else {
			getUsedTextView(getCurrentTabIndex()).setVisibility(View.GONE);			
		}
	}
    
	protected abstract int getMainLayoutId();
	protected abstract int getListLayoutId();
	protected abstract List<AppInfo> loadItems();
	protected abstract AppComparator getComparator();
	protected abstract int getStopAppId();
	protected abstract int getNoItemsId();
	protected abstract void bindRow(AppInfo appInfo, StorageRowHolder rowHolder);
	
	protected int getCurrentTabIndex() {
		return tabHost.getCurrentTab();
	}
	
	protected TextView getUsedTextView(int index) {
		return tabAdapters[index].totalText;
	}
	
	protected TextView getTitleView(int index) {
		return tabAdapters[index].titleText;
	}
	
	protected TextView getDescriptionView(int index) {
		return tabAdapters[index].noteText;
	}
	
	private void addTab(String tag, String label, TabAdapter ta, boolean enabled) {
    	View view = inflater.inflate(enabled ? R.layout.healthscan_tab_layout : R.layout.healthscan_tab_layout_disabled, null);
		TextView tv = view.findViewById(R.id.healthscan_tab_label_text);
		String labelText = enabled ? label : "";
		tv.setText(labelText);

        TabContentFactory tcf = new TabContentFactory(this, ta);
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setContent(tcf);
		spec.setIndicator(view);
		tabHost.addTab(spec);
	}

	public class TabAdapter extends BaseAdapter{
		
		/**
		 * Replaced as a whole by getApplicationHeaderView; it starts empty, so the count is zero
		 * before the first load.
		 */
		private List<AppInfo> items = new ArrayList<AppInfo>();
        ListView listView;
        TextView emptyText;
        TextView totalText;
        TextView titleText;
        TextView noteText;
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			View rowView = convertView;
			StorageRowHolder holder = null;
			// A row is inflated and its children looked up only once, and the holder travels in
			// the tag for recycled views. The button text is set only at inflation because it is
			// the same for every row.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.storage_capacity_row_layout, null);
				holder = new StorageRowHolder();
				holder.nameText = rowView.findViewById(R.id.storage_capacity_app_name);
				holder.cannotUninstallText = rowView.findViewById(R.id.storage_capacity_cannot_uninstall);
				holder.iconView = rowView.findViewById(R.id.storage_capacity_app_icon);
				holder.uninstallButton = rowView.findViewById(R.id.storage_capacity_uninstall);
				holder.uninstallButton.setText(getStopAppId());
				holder.usedIcon = rowView.findViewById(R.id.storage_capacity_used_icon);
				holder.usedText = rowView.findViewById(R.id.storage_capacity_used_text);
				rowView.setTag(holder);
			} else {
				holder = (StorageRowHolder) convertView.getTag();
			}
			
			AppInfo app = (AppInfo) getItem(position);			

            // The comparator's value, the same key used to sort, is narrowed to int and passed to
            // bindIndicators.
            int usage = (int) getComparator().getValue(app);

			com.renratro.android.mts.util.AppUsageUtils.bindAppIconAndName(getApplicationContext(), holder.iconView, holder.nameText, app);
			
			bindIndicators(holder.usedIcon, holder.usedText, usage);
			// Called last, after bindIndicators, so subclasses can read or extend the usage text
			// already set.
			bindRow(app, holder);
			
			return rowView;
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
			// Ids are positions, so they change whenever a reload re-sorts the list.
			return position;
		}
		
	}
	
	/**
	 * Views of one storage row, cached in the row's tag and passed to bindRow.
	 */
	public class StorageRowHolder {
		TextView nameText;
		ImageView iconView;
		TextView cannotUninstallText;
		Button uninstallButton;
		ImageView usedIcon;		
		TextView usedText;
	}
	protected abstract void bindIndicators(ImageView iv, TextView tv,
			int usage);
	protected abstract int getTitleId();
	protected abstract int getLabelRedId();
	protected abstract int getLabelYellowId();
	protected abstract int getLabelGreenId();
}
