/*
 * Shows installed or system apps in a list. Each row has battery, memory and storage bars,
 * last-used text, and stop and uninstall buttons, and rows are ordered by whichever sort label the
 * spinner holds. onCreate builds the header, spinner and buttons, and getApplicationHeaderView
 * then creates or refreshes the inner AppAdapter. Each reload asks the shared appManager for one
 * set of apps, sorts it through sortItems (which reads the spinner), and swaps it into the
 * adapter. Rows read the canUseStorageInfo setting, so readStorageInfoSetting has to run before
 * the spinner labels or any row is built.
 */
package com.renratro.android.mts.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppComparator;
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.apps.AppUsageFilter;
import com.renratro.android.util.util.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AppDetailsActivity extends BaseAfterScanActivity {
	Button installedAppsButton;
	Button systemAppsButton;
	View infoText;
	/**
	 * Built in the field initializer, so it exists before onCreate and is shared by every reload
	 * of the inner adapter.
	 */
	private final AppManager appManager = createAppManager();
	private Spinner spinner;
	AppAdapter adapter;
	/**
	 * Copied from preferences once in onCreate, defaulting to false; it decides both which sort
	 * labels exist and whether each row's storage usage row is shown.
	 */
	private boolean canUseStorageInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_details_mts);
		// Must come before the labels are built below, because canUseStorageInfo stays false until
		// this reads it.
		readStorageInfoSetting();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
	    builder.setTitle(R.string.please_wait);
	    builder.setMessage(getString(R.string.another_operation_in_progress));
	    builder.setCancelable(false);
	    installedAppsButton = findViewById(R.id.installed_apps_button);
	    systemAppsButton = findViewById(R.id.system_apps_button);
	    LayoutInflater inflater = getLayoutInflater();
	    LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.system_app_detail_header, getListView(), false);
	    // Passing false for the selectable flag keeps the header from acting as a selectable list
	    // item.
	    getListView().addHeaderView(headerView, null, false);
	    infoText = headerView.findViewById(R.id.app_details_info_text);
	    infoText.setVisibility(View.GONE);

	    String labels[];
	    
	    // Six labels with storage info on Froyo or later (phone and card storage), five with
	    // storage info below Froyo (no card option), and four with it off (no storage options);
	    // battery is always first, so selection 0 sorts by battery.
	    if (canUseStorageInfo) {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		    	labels = new String[]{getString(R.string.sort_by_battery_message), getString(R.string.sort_by_phone_storage_usage_message), getString(R.string.sort_by_card_storage_usage_message), getString(R.string.sort_by_memory_message), getString(R.string.sort_by_last_used_message), getString(R.string.sort_by_name_message)};		    		
	    	} else {
	    		labels = new String[]{getString(R.string.sort_by_battery_message), getString(R.string.sort_by_phone_storage_usage_message), getString(R.string.sort_by_memory_message), getString(R.string.sort_by_last_used_message), getString(R.string.sort_by_name_message)};		    		
	    	}
	    } else {
	    	labels = new String[]{getString(R.string.sort_by_battery_message), getString(R.string.sort_by_memory_message), getString(R.string.sort_by_last_used_message), getString(R.string.sort_by_name_message)};
	    }
	    spinner = findViewById(R.id.spinner);
	    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, labels);
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    spinner.setAdapter(spinnerAdapter);
	    spinner.setSelection(0);
	    spinner.setOnItemSelectedListener(new SortSelectionListener(this));
	    
	    
	    installedAppsButton.setOnClickListener(new InstalledAppsClickListener(this));
	    systemAppsButton.setOnClickListener(new SystemAppsClickListener(this));
	    // The adapter starts with storageMode false, which means the installed list, so the button
	    // for that list starts disabled.
	    installedAppsButton.setEnabled(false);
	}
	
	private void readStorageInfoSetting() {
		// Read from the application context's preferences under a fixed key; a missing key counts
		// as false.
		this.canUseStorageInfo = AppSettings.getPreferences(getApplicationContext()).getBoolean("can-use-storage-info-functionality", false);
    }
	
	@Override
	protected void getApplicationHeaderView() {
	    // The first call creates an installed-apps adapter and needs no notify, because setAdapter
	    // makes the list read the fresh data. Later calls reload and notify the existing adapter,
	    // so a storageMode set through setStorageMode survives refreshes.
	    if (adapter == null) {
		    adapter = new AppAdapter(this, false);
		    adapter.reloadData();
		    getListView().setAdapter(adapter);
	    } else {
	    	adapter.reloadData();
	    	adapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Compares the selected label's text with the same string resources that built the labels, so
	 * label order does not matter. Both storage labels map to BY_STORAGE, and a label that matches
	 * none leaves the list in appManager's order. The list passed in is sorted in place.
	 */
	private void sortItems(List<AppInfo> items){
		if (spinner.getSelectedItem().toString().equals(getString(R.string.sort_by_memory_message))){
			Collections.sort(items, AppComparator.BY_MEMORY);
		}else if (spinner.getSelectedItem().toString().equals(getString(R.string.sort_by_battery_message))){
			Collections.sort(items, AppComparator.BY_BATTERY);
		}else if (spinner.getSelectedItem().toString().equals(getString(R.string.sort_by_card_storage_usage_message))) {
			Collections.sort(items, AppComparator.BY_STORAGE);
		}else if (spinner.getSelectedItem().toString().equals(getString(R.string.sort_by_last_used_message))) {
			Collections.sort(items, AppComparator.BY_LAST_USED);
		}else if (spinner.getSelectedItem().toString().equals(getString(R.string.sort_by_phone_storage_usage_message))){
			Collections.sort(items, AppComparator.BY_STORAGE);
		}else if (spinner.getSelectedItem().toString().equals(getString(R.string.sort_by_name_message))){
			Collections.sort(items, AppComparator.BY_NAME);
		}
	}
	
	/**
	 * Holds one sorted list of AppInfo; storageMode makes reloadData fetch SYSTEM_APPS instead of
	 * INSTALLED_APPS and hides the uninstall button.
	 */
	class AppAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private List<AppInfo> items = new ArrayList<AppInfo>();
		private boolean storageMode = false;

	    public AppAdapter(Activity context, boolean storageMode) {
	        this.inflater = context.getLayoutInflater();
	        this.storageMode = storageMode;
	    }
	    
	    /**
	     * Replaces items with a freshly fetched and sorted list instead of changing the old one;
	     * callers still need notifyDataSetChanged for the list to redraw.
	     */
	    public void reloadData() {
	    	
	    	List<AppInfo> itemsList;
	    	if (storageMode) {
	    		itemsList = appManager.getApps(AppUsageFilter.SYSTEM_APPS);
	    	} else {
	    		itemsList = appManager.getApps(AppUsageFilter.INSTALLED_APPS);
	    	}
			sortItems(itemsList);
			this.items = itemsList;	    		
	    }
	    
		@Override
	    public long getItemId(int position) {
	        // Positions double as ids, so an id does not stay with an app once a reload re-sorts
	        // the list.
	        return position;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			AppRowHolder holder = null;
			// Inflates a row and looks up its views only when there is no recycled view; recycled
			// views carry their AppRowHolder in the tag, so each findViewById runs once per row
			// view.
			if (convertView == null) {
				holder = new AppRowHolder();
				rowView = inflater.inflate(R.layout.app_row, null);
				holder.nameText = rowView.findViewById(R.id.package_name);
				holder.iconView = rowView.findViewById(R.id.app_icon);
				holder.stopButton = rowView.findViewById(R.id.stop_button);
				holder.uninstallButton = rowView.findViewById(R.id.uninstall_button);
				holder.batteryBar = rowView.findViewById(R.id.batteryProgressBar);
				holder.memoryBar = rowView.findViewById(R.id.memoryProgressBar);
				holder.storageBar = rowView.findViewById(R.id.storageProgressBar);
				holder.lastUsedText = rowView.findViewById(R.id.last_used);
				holder.storedOnText = rowView.findViewById(R.id.stored_on);
				holder.usageRow = rowView.findViewById(R.id.storage_usage_row);
				rowView.setTag(holder);
			} else {
				holder = (AppRowHolder) convertView.getTag();
			}

			AppInfo app = (AppInfo) getItem(position);
			
			// Every bind runs on each call, because a recycled row still shows the previous app's
			// values and visibility.
			bindIconAndName(holder, app);
			bindBatteryBar(holder, app);
			bindStopButton(holder, app);		
			bindUninstallButton(holder, app.packageName);
			bindMemoryBar(holder, app);
			bindStoredOn(holder, app);
			bindStorageBar(holder, app);

			return rowView;
		}
		
		final class AppRowHolder {
			TextView nameText;
			ImageView iconView;
			Button stopButton, uninstallButton;
			ProgressBar batteryBar, memoryBar, storageBar;
			TextView lastUsedText;
			TextView storedOnText;
			TableRow usageRow;
		}
		
        /**
         * The bar range is fixed at 0 to 100, so storageUsage is read as a percentage; ProgressBar
         * clamps anything above 100 to a full bar.
         */
        private void bindStorageBar(AppRowHolder holder, AppInfo app) {
        	holder.storageBar.setMax(100);
            holder.storageBar.setProgress(app.storageUsage);
            // The whole usage row hides when the storage-info setting is off, even though the bar
            // is still filled.
            if (!canUseStorageInfo) {
            	holder.usageRow.setVisibility(View.GONE);
            } else {
            	holder.usageRow.setVisibility(View.VISIBLE);
            }
		}

		private void bindStoredOn(AppRowHolder holder, AppInfo app) {
            if (!app.isOnMemoryCard()) {
            	holder.storedOnText.setText(R.string.device);
            } else {
            	holder.storedOnText.setText(R.string.memory_card);            	
            }
		}

        private void bindMemoryBar(AppRowHolder holder, AppInfo app) {
            holder.memoryBar.setMax(100);
            holder.memoryBar.setProgress(app.memoryUsage);
		}

		private void bindBatteryBar(AppRowHolder holder, AppInfo app) {
			// A null app shows an empty battery bar.
			int batteryLevel = app != null? app.batteryUsage : 0;
            holder.batteryBar.setMax(100);
            holder.batteryBar.setProgress(batteryLevel);
		}

        private void bindIconAndName(AppRowHolder holder, AppInfo app) {
            holder.iconView.setImageDrawable(IconLoader.loadIcon(AppDetailsActivity.this.getApplicationContext(), app.packageName));
            holder.nameText.setText(app.appName);
            long lastUsedTime = 0;
            lastUsedTime = app.lastUsedTime;
            
            // The checks run in order: a zero time means unknown even for a running app, so
            // "Currently Running" appears only when a time is recorded. Otherwise the date prints
            // as two-digit month, day and year after "Last Used:".
            if (lastUsedTime == 0) {
            	holder.lastUsedText.setText(R.string.last_used_not_available);
            } else if (app != null && app.running){
            	holder.lastUsedText.setText("Currently Running");

            } else {
	            CharSequence lastUsedString = (CharSequence) DateFormat.format("MM/dd/yy", lastUsedTime);
	            holder.lastUsedText.setText("Last Used:" + lastUsedString);
            }
		}

		private void bindStopButton(AppRowHolder holder, final AppInfo app) {
            // Visible only for an app that is running and reports it can be stopped. The listener
            // is attached whatever the visibility, tying the button to this row's current app.
            if (app.running && app.canBeStopped()) {
            	holder.stopButton.setVisibility(View.VISIBLE);
            } else {
            	holder.stopButton.setVisibility(View.GONE);
            }
            holder.stopButton.setOnClickListener(new StopAppClickListener(this, app));
		}
        

		public void bindUninstallButton(AppRowHolder holder, String packageName) {
            if (storageMode) {
            	// INVISIBLE rather than GONE keeps the button's space, so rows line up the same in
            	// both modes; no listener is set in this branch.
            	holder.uninstallButton.setVisibility(View.INVISIBLE);
            } else {
	            holder.uninstallButton.setVisibility(View.VISIBLE);
	            holder.uninstallButton.setOnClickListener(new AppUninstallClickListener(this, packageName));
            }
		}


		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Takes effect only at the next reloadData, which fetches the other set of apps, and on
		 * rows bound after that.
		 */
		public void setStorageMode(boolean storageMode) {
			this.storageMode = storageMode;
		}
	}
}
