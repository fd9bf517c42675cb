/*
 * Fills the two tabs of BaseTabbedActivity with installed apps (tab 0) or system apps (tab 1), and
 * marks each row's usage with red, yellow or green dots and labels. Subclasses supply the title,
 * note and description text. This class sets the screen-level title and note once in onCreate, and
 * the active tab's title and description after each refresh. Rows of running apps get a stop
 * button or a cannot-stop note, while rows of stopped apps get a not-running suffix instead.
 */
package com.renratro.android.mts.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.apps.AppUsageFilter;

import java.util.List;

public abstract class BaseMemoryDetailsActivity extends BaseTabbedActivity {
	
	/**
	 * Static, so it holds the "action_id" extra of the most recently created instance and is
	 * shared by all instances.
	 */
	static String actionId;
	public ProgressDialog progressDialog;



    private AppManager appManager = createAppManager();
    private TextView titleView;
    private TextView noteView;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView = findViewById(getTitleViewId());
		titleView.setText(getTitleId2());
		noteView = findViewById(getNoteViewId());
		noteView.setText(getNoteId());
		initProgressDialog();
		Intent i = getIntent();
		actionId = i.getStringExtra("action_id");
	}

	private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // The message comes from getProgressMessageId, so subclasses can change the text; the
        // dialog is only built here.
        progressDialog.setMessage(getString(getProgressMessageId()));                
    }
	
	@Override
	protected void bindIndicators(ImageView iv, TextView tv, int usage) {
		// One usage value drives both the dot image and the label, and each colour resource can be
		// overridden per subclass.
		com.renratro.android.mts.util.AppUsageUtils.setUsageIndicator(iv, usage, getDotRedId(), getDotYellowId(), getDotGreenId());
        com.renratro.android.mts.util.AppUsageUtils.setUsageIndicator(tv, usage, getLabelRedId(), getLabelYellowId(), getLabelGreenId());
	}

	@Override
	public void getApplicationHeaderView() {
		// super loads, sorts and binds the active tab first; only that tab's title and description
		// are set afterwards.
		super.getApplicationHeaderView();
		int currentTabIndex = getCurrentTabIndex();
		getTitleView(currentTabIndex).setText(getTitleId());
		getDescriptionView(currentTabIndex).setText(getDescriptionId());
	}

	@Override
	protected List<AppInfo> loadItems() {
		List<AppInfo> itemsList;
		if (getCurrentTabIndex() == 0) {
			itemsList = appManager.getApps(AppUsageFilter.INSTALLED_APPS);
		} else {
			itemsList = appManager.getApps(AppUsageFilter.SYSTEM_APPS);
		}
		return itemsList;
	}

	@Override
	public void bindRow(AppInfo appInfo, StorageRowHolder rowHolder) {
		// Runs after bindIndicators in TabAdapter.getView, so buildStatusText appends to the usage
		// label just set. Rows of apps that are not running hide both the button and the
		// cannot-stop note.
		if (!appInfo.running) {
			rowHolder.usedText.setText(buildStatusText(rowHolder));
			rowHolder.cannotUninstallText.setVisibility(View.GONE);
			rowHolder.uninstallButton.setVisibility(View.GONE);
		} else {
			if (appInfo.canBeStopped()) {
				rowHolder.uninstallButton.setVisibility(View.VISIBLE);
				rowHolder.cannotUninstallText.setVisibility(View.GONE);
			} else {
				rowHolder.uninstallButton.setVisibility(View.GONE);
				rowHolder.cannotUninstallText.setVisibility(View.VISIBLE);
				rowHolder.cannotUninstallText.setText(getCannotStopMessageId());
			}
		}
		// Attached in every branch, even when the button is hidden, so the button always points at
		// this row's app.
		rowHolder.uninstallButton.setOnClickListener(new StorageUninstallClickListener(this, appInfo));
		
	}

	private String buildStatusText(StorageRowHolder rowHolder) {
		// Reads whatever text usedText holds now; if it reads "Low", the result is "Low (" +
		// getNotRunningLabel() + ")".
		String usageText = rowHolder.usedText.getText().toString();
		return usageText + " " + "(" + getNotRunningLabel() + ")";
	}

	public String getNotRunningLabel() {
		return getString(R.string.app_not_running);
	}

	protected String getNotStoppedWarning() {
		return getString(R.string.app_not_stopped_warning);
	}

	protected String getRestartWarning() {
		return getString(R.string.app_restart_warning);
	}
	
	protected int getProgressMessageId() {
		return R.string.force_stop_progress_dialog_message;
	}
	
	protected abstract int getDescriptionId();
	protected abstract int getTitleId2();
	protected abstract int getNoteId();
	
	protected int getTitleViewId() {
		return R.id.memory_batery_title;
	}
	
	protected int getNoteViewId() {
		return R.id.memory_batery_note;
	}
	
	@Override
	protected int getMainLayoutId() {
		return R.layout.battery_memory_tab_list_main_layout;
	}

	@Override
	protected int getListLayoutId() {
		return R.layout.battery_memory_list_layout;
	}
	
	protected int getCannotStopMessageId() {
		return R.string.cannot_stopapp;
	}
	
	protected int getDotRedId() {
		return R.drawable.dot_red;
	}
	
	protected int getDotYellowId() {
		return R.drawable.dot_yellow;
	}

	protected int getDotGreenId() {
		return R.drawable.dot_green;
	}

	@Override
	protected int getStopAppId() {
		return R.string.stop_app;
	}

	@Override
	protected int getNoItemsId() {
		return R.string.no_apps_running;
	}
	
}
