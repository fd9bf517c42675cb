package com.renratro.android.mts.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.renratro.android.mts.apps.AppInfo;

/**
 * The stop button of an app on the performance list or the app details list: ends the app's
 * background processes and refreshes the list; on the performance list an app still running
 * afterwards gets the not-stopped warning.
 */
class StopAppClickListener implements View.OnClickListener {
	private final PerformanceDetailsActivity activity;
	private final AppDetailsActivity.AppAdapter adapter;
	private final AppInfo app;

	StopAppClickListener(PerformanceDetailsActivity activity, AppInfo app) {
		this.activity = activity;
		this.adapter = null;
		this.app = app;
	}

	StopAppClickListener(AppDetailsActivity.AppAdapter adapter, AppInfo app) {
		this.activity = null;
		this.adapter = adapter;
		this.app = app;
	}

	private void stop(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(app.packageName);
		app.running = false;
		java.util.List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pkgList != null && java.util.Arrays.asList(process.pkgList).contains(app.packageName)) {
					app.running = true;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (activity == null) {
			stop(v.getContext());
			adapter.reloadData();
			adapter.notifyDataSetChanged();
			return;
		}
		ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(activity.getForceStopMessageId()));
		stop(activity);
		dialog.dismiss();
		Toast.makeText(activity, app.running ? activity.getNotStoppedWarning() : activity.getRestartWarning(),
				Toast.LENGTH_LONG).show();
		activity.getApplicationHeaderView();
	}
}
