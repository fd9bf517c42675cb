package com.renratro.android.mts.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;

/**
 * Shows an app's usage on the health scan lists: a usage share (percent) falls in one of three
 * levels, 0 high, 1 medium, 2 low, each with its own dot and label.
 */
public final class AppUsageUtils {

	private AppUsageUtils() {
	}

	/** The bands of the scan results: above 60 high, above 20 medium, else low. */
	public static int getUsageLevel(int usage) {
		if (usage > 60) {
			return 0;
		} else if (usage > 20) {
			return 1;
		}
		return 2;
	}

	public static void setLevelIcon(ImageView icon, int level, int high, int medium, int low) {
		icon.setImageResource(pick(level, high, medium, low));
	}

	public static void setLevelText(TextView text, int level, int high, int medium, int low) {
		text.setText(pick(level, high, medium, low));
	}

	/** The dot of an image view, or the label of a text view, for a usage share. */
	public static void setUsageIndicator(View view, int usage, int high, int medium, int low) {
		int level = getUsageLevel(usage);
		if (view instanceof ImageView) {
			setLevelIcon((ImageView) view, level, high, medium, low);
		} else {
			setLevelText((TextView) view, level, high, medium, low);
		}
	}

	public static void setStorageLocation(AppInfo app, TextView text, int onDevice, int onCard) {
		text.setText(app.isOnMemoryCard() ? onCard : onDevice);
	}

	public static void bindAppIconAndName(Context context, ImageView icon, TextView name, AppInfo app) {
		name.setText(app.appName);
		try {
			icon.setImageDrawable(context.getPackageManager().getApplicationIcon(app.packageName));
		} catch (PackageManager.NameNotFoundException e) {
			icon.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
		}
	}

	/** Reports that the user turned down a health scan, with the action id that asked for it. */
	public static void recordScanDeclined(Context context, String actionId) {
		Analytics.Instance.createDispatcher("HealthScan").dispatch("ScanDeclined",
				new AnalyticsParam("action_id", actionId == null ? "" : actionId));
	}

	private static int pick(int level, int high, int medium, int low) {
		return level == 0 ? high : level == 1 ? medium : low;
	}

	/** Tells the uploader that the remediation of an app failed. */
	public static void reportResult(Context context, String packageName, String name, String hash, String actionId,
			String failureType) {
		context.startService(report(context, "appFailedToUninstall", packageName, name, hash, actionId)
				.putExtra("failure_type", failureType));
	}

	/** Tells the uploader that an app was remediated. */
	public static void reportSuccess(Context context, String packageName, String name, String hash, String actionId) {
		context.startService(report(context, "applicationUninstall", packageName, name, hash, actionId));
	}

	/** The user agreed to stop the app the server named: the uploader stops it and reports the result. */
	public static void reportStopSucceeded(Context context, String packageName, String name, String hash, String actionId) {
		context.startService(report(context, "applicationStop", packageName, name, hash, actionId));
	}

	/** Queues the report that the recommended action was taken on an app. */
	public static void reportAction(Context context, String packageName, String name, String recommendation,
			String actionId) {
		queue(context, "remediationPerformed",
				com.renratro.android.security.event.EventFactory.create("Application", packageName, name, null, recommendation, actionId));
	}

	/** Queues the report that the recommended action on an app ended with the status (failed). */
	public static void reportActionStatus(Context context, String packageName, String name, String recommendation,
			String actionId, String status) {
		queue(context, "remediationFailed",
				com.renratro.android.security.event.EventFactory.remediationFailed(packageName, null, name, actionId, status));
	}

	private static void queue(Context context, String type, String event) {
		try {
			com.renratro.android.security.event.EventQueue.getInstance(context).add(type, event);
		} catch (java.io.IOException e) {
			android.util.Log.w("AppUsageUtils", "cannot queue " + type, e);
		}
	}

	private static android.content.Intent report(Context context, String action, String packageName, String name,
			String hash, String actionId) {
		return new android.content.Intent(context,
				com.renratro.android.mts.service.JSONUploaderService.class).setAction(action)
				.putExtra("pkg", packageName).putExtra("name", name).putExtra("hash", hash)
				.putExtra("action_id", actionId);
	}
}
