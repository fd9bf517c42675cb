/*
 * Lists installed apps with battery, memory and storage usage levels, and stop and uninstall
 * controls for each row. As an extension of BasePerformanceDetailsActivity, it supplies the items
 * from AppManager, the PERFORMANCE comparator, the adapter, the layout id and the warning strings.
 * On resume, if an app was selected, it checks whether that package is still installed: it reports
 * "failed" if so, and otherwise reports success, tracks the uninstall and sends a survey event. A
 * back press tracks a performance view and runs the default back behaviour only if the survey
 * sender reports that it did not send.
 */
package com.renratro.android.mts.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppComparator;
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.util.ActivityListAdapter;
import com.renratro.android.mts.util.AppUsageUtils;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyEventTypes;
import com.renratro.android.util.util.ActionTracker;
import com.renratro.android.util.util.IconLoader;

import java.util.List;

public class PerformanceDetailsActivity extends BasePerformanceDetailsActivity {

	/**
	 * This is read and cleared in onResume, so each selection is reported at most once.
	 */
	AppInfo selectedItem;
	String actionId;
	/**
	 * A field initializer runs at construction, before onCreate. createAppManager is therefore called
	 * before any onCreate state exists.
	 */
	private final AppManager appUsageRepository = createAppManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		actionId = intent.getStringExtra("action_id");
	}

	@Override
	protected void onResume() {
		// The report happens before super.onResume, so it precedes whatever the base class does on
		// resume.
		if (selectedItem != null) {
			//if app is not uninstalled record it as failed
			if (IconLoader.isPackageInstalled(getPackageManager(), selectedItem.packageName)) {
				// A package that is still installed is reported with the result string "failed".
				AppUsageUtils.reportResult(this, selectedItem.packageName, selectedItem.appName, selectedItem.hash, actionId, "failed");
			} else {
				// A package that is gone is reported as a success, then tracked as "uninstallApp",
				// and then a survey event is sent.
				AppUsageUtils.reportSuccess(this, selectedItem.packageName, selectedItem.appName, selectedItem.hash, actionId);
				
				ActionTracker.getInstance(this).track(this, "uninstallApp", actionId);
				
				SurveyEventSender surveyEventSender = new SurveyEventSender(getApplicationContext(), SurveyEventTypes.MTS_APP_UNINSTALL, null, "uninstallApp");
				surveyEventSender.send();
			}
			// Clearing the selection stops a later resume from reporting the same app again.
			selectedItem = null;
		}

        getListView().setDivider(null);
		super.onResume();
	}
	
    @Override
    public void onBackPressed() {
        ActionTracker.getInstance(this).track(this, "mts_performance_view", actionId);
        SurveyEventSender surveyEventSender = new SurveyEventSender(getApplicationContext(), SurveyEventTypes.MTS_PERFORMANCE_VIEW,
                new Intent(this, ScanResultsActivity.class), "mts_performance_view");
        // When send returns true, the default back handling is skipped and the activity stays open
        // here.
        if (!surveyEventSender.send()) {
            super.onBackPressed();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// actionId is dropped when the activity is destroyed, so reports made after this point
		// carry no action id.
		actionId = null;
	}

	@Override
	protected List<AppInfo> loadItems() {
		// The apps come from the AppManager created by the field initializer.
		return appUsageRepository.getApps(null);
	}

	@Override
	protected AppComparator getComparator() {
		return AppComparator.PERFORMANCE;
	}

	public class AppUsageAdapter extends ActivityListAdapter {

		public AppUsageAdapter(Activity activity) {
			super(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder appViewHolder;
			if (convertView == null) {
				appViewHolder = new AppViewHolder();
				convertView = inflater.inflate(
                        R.layout.battery_performance_details_item_layout, null);

				appViewHolder.icon = convertView.findViewById(R.id.performance_app_icon);
				appViewHolder.appName = convertView.findViewById(R.id.performance_app_name);
				appViewHolder.storageText = convertView.findViewById(R.id.performance_storage);
				appViewHolder.batteryIcon = convertView.findViewById(R.id.battery_usage_icon);
				appViewHolder.batteryText = convertView.findViewById(R.id.battery_usage_text);
				appViewHolder.memoryIcon = convertView.findViewById(R.id.memory_usage_icon);
				appViewHolder.memoryText = convertView.findViewById(R.id.memory_usage_text);
				appViewHolder.storageIcon = convertView.findViewById(R.id.storage_usage_icon);
				appViewHolder.storageUsageText = convertView.findViewById(R.id.storage_usage_text);
				appViewHolder.systemAppText = convertView.findViewById(R.id.system_app_text);
				appViewHolder.stopButton = convertView.findViewById(R.id.stop_button);
				appViewHolder.stopButtonText = convertView.findViewById(R.id.stop_button_text);
				appViewHolder.uninstallButton = convertView.findViewById(R.id.uninstall_button);
				appViewHolder.uninstallButtonText = convertView.findViewById(R.id.uninstall_button_text);
				appViewHolder.stopLayout = convertView.findViewById(R.id.stop_relative);
				appViewHolder.uninstallLayout = convertView.findViewById(R.id.uninstall_relative);
				convertView.setTag(appViewHolder);
			} else {
				appViewHolder = ((AppViewHolder) convertView.getTag());
			}

			AppInfo appUsage = (AppInfo) getItem(position);
			AppUsageUtils.bindAppIconAndName(getApplicationContext(), appViewHolder.icon, appViewHolder.appName, appUsage);

			// The same usage level picks both the icon and the text. The red/yellow/green
			// drawables and the high/medium/low strings are passed in matching order.
			int batteryUsageLevel = AppUsageUtils.getUsageLevel(appUsage.batteryUsage);

			AppUsageUtils.setLevelIcon(appViewHolder.batteryIcon, batteryUsageLevel, R.drawable.dot_red, R.drawable.dot_yellow, R.drawable.dot_green);

			AppUsageUtils.setLevelText(appViewHolder.batteryText, batteryUsageLevel,
                    R.string.high_battery,
                    R.string.medium_battery,
                    R.string.low_battery);

			int memoryUsageLevel = AppUsageUtils.getUsageLevel(appUsage.memoryUsage);

			AppUsageUtils.setLevelIcon(appViewHolder.memoryIcon, memoryUsageLevel, R.drawable.dot_red, R.drawable.dot_yellow, R.drawable.dot_green);

			AppUsageUtils.setLevelText(appViewHolder.memoryText, memoryUsageLevel,
                    R.string.high_memory,
                    R.string.medium_memory,
                    R.string.low_memory);

			int storageUsageLevel = AppUsageUtils.getUsageLevel(appUsage.storageUsage);

			AppUsageUtils.setLevelIcon(appViewHolder.storageIcon, storageUsageLevel, R.drawable.dot_red, R.drawable.dot_yellow, R.drawable.dot_green);

			AppUsageUtils.setLevelText(appViewHolder.storageUsageText, storageUsageLevel,
                    R.string.high_storage,
                    R.string.medium_storage,
                    R.string.low_storage);

			AppUsageUtils.setStorageLocation(appUsage, appViewHolder.storageText, R.string.stored_on_device, R.string.stored_on_sd_card);

			bindStopButton(appViewHolder, appUsage);

			bindUninstallButton(appViewHolder, appUsage);

			return convertView;
		}
	}

	/**
	 * Three cases are handled. An app that is not running shows text with its last-used date, or
	 * "not yet used" when the time is 0. A running app that cannot be stopped shows the
	 * cannot-stop text. Any other app shows the stop button. The click listener is set in all
	 * three cases, even when the button is hidden.
	 */
	private void bindStopButton(AppViewHolder appViewHolder, AppInfo appUsage) {
		if (!appUsage.running) {
			long lastUsed = appUsage.lastUsedTime;
			appViewHolder.stopButton.setVisibility(View.GONE);
			appViewHolder.stopButtonText.setVisibility(View.VISIBLE);
			// A lastUsedTime of 0 is treated as never used.
			if (lastUsed == 0) {
				appViewHolder.stopButtonText.setText(R.string.not_yet_used);
			} else {
				appViewHolder.stopButtonText.setText(formatLastUsed(lastUsed));
			}
		} else {
			if (!appUsage.canBeStopped()) {
				//cannot stop app
				appViewHolder.stopButtonText.setVisibility(View.VISIBLE);
				appViewHolder.stopButtonText.setText(R.string.cannot_stop_app);
				appViewHolder.stopButton.setVisibility(View.GONE);
			} else {
				appViewHolder.stopButtonText.setVisibility(View.GONE);
				appViewHolder.stopButton.setVisibility(View.VISIBLE);
			}
		}

		appViewHolder.stopButton.setOnClickListener(new StopAppClickListener(this, appUsage));
	}

	private String formatLastUsed(long lastUsed) {
		String lastUsedStr = getText(R.string.last_used).toString();
		// DateFormat.format treats lastUsed as epoch milliseconds. The result is appended with no
		// separator, so any spacing must come from the last_used string.
		lastUsedStr = lastUsedStr + DateFormat.format("MM/dd/yy", lastUsed);
		return lastUsedStr;
	}

    /**
     * System apps get explanatory text in place of the button. Other apps get a visible button
     * with a fresh uninstall listener for that row's app.
     */
    public void bindUninstallButton(AppViewHolder appViewHolder, AppInfo appUsage) {
		if (appUsage.system) {
			appViewHolder.uninstallButton.setVisibility(View.GONE);
			appViewHolder.uninstallButtonText.setVisibility(View.VISIBLE);
			appViewHolder.uninstallButtonText.setText(R.string.cannot_uninstall_system_app);
		} else {
			appViewHolder.uninstallButtonText.setVisibility(View.GONE);
			appViewHolder.uninstallButton.setVisibility(View.VISIBLE);
			appViewHolder.uninstallButton.setOnClickListener(new UninstallAppClickListener(this, appUsage));
		}
	}

	/**
	 * The holder caches each row's child views so getView does not have to find them again on
	 * every call.
	 */
	final class AppViewHolder {
		ImageView icon;
		TextView appName;
		TextView storageText;
		ImageView batteryIcon;
		TextView batteryText;
		ImageView memoryIcon;
		TextView memoryText;
		ImageView storageIcon;
		TextView storageUsageText;
		Button stopButton;
		TextView stopButtonText;
		Button uninstallButton;
		TextView uninstallButtonText;
		TextView systemAppText;
		RelativeLayout stopLayout;
		RelativeLayout uninstallLayout;
	}

    @Override
    public BaseAdapter createAdapter() {
        // Each call builds a new adapter that is tied to this activity.
        return new AppUsageAdapter(this);
    }

	@Override
	public int getLayoutId() {
		return R.layout.battery_performance_details_layout;
	}

	public String getNotStoppedWarning() {
		return getString(R.string.app_not_stopped_warning);
	}

	public String getRestartWarning() {
		return getString(R.string.app_restart_warning);
	}

	/**
	 * Unlike the two getters above, this returns the string resource id, not the resolved text.
	 */
	public int getForceStopMessageId() {
		return R.string.force_stop_progress_dialog_message;
	}

}
