/*
 * Shows the result of the last scan as a banner and a summary panel over the inherited threat
 * list. onCreate loads the saved counts, infected URIs and end status from SharedPreferences under
 * LOCK before the superclass is created. saveScanResult is the writing side of the same files,
 * also under LOCK. Threat changes go through updateSummaryView, which reads the deleted-threat
 * count once from FileTrustManager and posts refreshSummary to the UI thread. refreshSummary then
 * combines that count with the threats still listed.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.FileTrustManager;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OdsSummary extends ThreatListView {

	/**
	 * Shared by loadStatistics and saveScanResult, so a read never sees a write half done.
	 */
	private static Object LOCK = new Object();

	/**
	 * -1 means not yet read; updateSummaryView fetches it once and clamps it at zero.
	 */
	private long mThreatsDeleted = -1;
	private long mElapsedTime = 0L;
	private long mThreatsFound = 0L;
	private long mPackagesScanned = 0L;

	private View mSummary = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("OdsSummary", ".onCreate()");
		// appContext must be set first because loadStatistics reads through it; the stored values
		// are loaded before the superclass onCreate runs.
		appContext = getApplicationContext();
		loadStatistics();
		super.onCreate(savedInstanceState);
		// If the bundle cannot be used, setup stops here, and mSummary stays null, so
		// updateSummaryView returns early.
		if (initFromBundle(savedInstanceState) == false) {
			return;
		}

		mSummary = findViewById(R.id.id_ods_summary_part);

		Customization customization = Customization.getInstance(this);
		if (customization.isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
			// A window title "Scan" becomes "Scan :: " followed by the summary title string.
			String subTitle = getTitle() + " :: " + getString(R.string.vsm_str_title_ods_summary);
			setTitle(subTitle);
		}
	}

	@Override
	public void onThreatChanged( Threat threat )
	{
		super.onThreatChanged(threat);
		updateSummaryView();
	}

	/**
	 * Additions and replacements do not refresh the summary; only onThreatChanged does.
	 */
	@Override
	public void onThreatAdded( Threat threat )
	{
		
	}
	
	@Override
	public void onThreatReplaced(Threat oldThreat, Threat newThreat) {
		
	}
	
	@Override
	protected boolean onCustomBackPressed() {
		finishSummary();
		return super.onCustomBackPressed();
	}

	@Override
	protected void finishSummary() {
		super.finishSummary();
	}

	@Override
	protected void updateSummaryView() {
		super.updateSummaryView();

		if (mSummary == null) {
			return;
		}

		if (summaryHidden) {
			mSummary.setVisibility(View.GONE);
			return;
		}

		if (mThreatsDeleted == -1) {
			FileTrustManager fileTrustManager = FileTrustManager.getInstance(appContext);
			mThreatsDeleted = fileTrustManager.getDeletedThreatCount();
			// A stored count of -3 becomes 0, so the summary never shows a negative deleted count.
			mThreatsDeleted = (mThreatsDeleted <= 0) ? 0 : mThreatsDeleted;
		}

		Runnable r = new Runnable() {
			public void run() {
				mSummary.setVisibility(View.VISIBLE);
				refreshSummary();
			}
		};
		runOnUiThread(r);
	}

	@Override
	protected void updateBannerText() {
		ImageView imageView = findViewById(R.id.id_banner_image);
		findViewById(R.id.id_infection_banner);
		TextView bannerTitle = findViewById(R.id.id_banner_title);
		TextView bannerSummary = findViewById(R.id.id_banner_summary);
		View summary = findViewById(R.id.id_ods_summary_part);
		View bannerClose = findViewById(R.id.id_summary_close_banner);
		View bannerBottomPaddingView = findViewById(R.id.id_summary_page_bottom);
		View mDeletedRow = summary.findViewById(R.id.vsm_ods_summary_deleted_row);

		int imageId = R.drawable.ic_risk_hl;

		int colorId = R.color.bg_banner_risk_begin;

		if (threats.size() == 0) {
			if (mScanStatus == 4) {
				bannerTitle.setText(R.string.vsm_str_scan_result_canceled);
				bannerSummary.setVisibility(View.GONE);

				imageId = R.drawable.ic_reminder_hl;
				colorId = R.color.bg_banner_reminder_begin;
			} else {
				bannerTitle
						.setText(getResources().getString(R.string.vsm_str_scan_summary_title_safe));
				bannerSummary.setVisibility(View.GONE);

				// Written each time the banner is built with no threats and a status other than 4.
				SettingsStore.getInstance(this).setLastSafeScanTime(System.currentTimeMillis());

				imageId = R.drawable.ic_safe_hl;
				colorId = R.color.bg_banner_safe_begin;
			}

			mDeletedRow.setVisibility(View.GONE);

			bannerClose.setVisibility(View.VISIBLE);
			bannerBottomPaddingView.setVisibility(View.VISIBLE);
		} else if (threats.size() == 1) {
			bannerTitle.setText(getResources().getString(R.string.vsm_str_detected_one_threat));
			bannerSummary.setText(getResources().getString(R.string.vsm_str_detected_threats_description));
			bannerSummary.setVisibility(View.VISIBLE);

			mDeletedRow.setVisibility(View.VISIBLE);
			bannerClose.setVisibility(View.GONE);
			bannerBottomPaddingView.setVisibility(View.GONE);
		} else {
			// The count is passed as a format argument, so three threats fill the string's
			// placeholder with 3.
			bannerTitle.setText(getResources().getString(R.string.vsm_str_detected_threats,
					threats.size()));
			bannerSummary
					.setText(getResources().getString(R.string.vsm_str_detected_threats_description));
			bannerSummary.setVisibility(View.VISIBLE);

			mDeletedRow.setVisibility(View.VISIBLE);
			bannerClose.setVisibility(View.GONE);
			bannerBottomPaddingView.setVisibility(View.GONE);
		}

		imageView.setImageResource(imageId);
		bannerTitle.setTextColor(getResources().getColor(colorId));
	}

	/**
	 * Builds the panel texts as HTML font tags. The colour comes from a resource with its alpha
	 * masked off, so 0xFF112233 becomes "#112233".
	 */
	private void refreshSummary() {
		int mainIconId = R.drawable.ic_safe;
		int mainColorId = R.color.text_safe;
		String numFoundString = null;

		TextView title = findViewById(R.id.id_scan_file_detected_title);
		TextView deletedTitle = findViewById(R.id.id_scan_file_deleted_title);
		ImageView mainIcon = findViewById(R.id.threat_status_icon);

		if (threats.size() > 0) {
			mainColorId = R.color.text_risk;
			mainIconId = R.drawable.ic_risk;

			if (Logger.isLoggable("OdsSummary", Log.DEBUG)) {
				Logger.debug("OdsSummary", "refreshSummary mThreatsDeleted = "
								+ mThreatsDeleted + ", threats.size() = "
								+ threats.size()
								+ ", progress report mThreatsFound = "
								+ mThreatsFound);
			}
			// Overwrites the saved found count with deleted plus still listed; 2 deleted and 3
			// listed give 5.
			mThreatsFound = mThreatsDeleted + threats.size();
			
			if (Logger.isLoggable("OdsSummary", Log.DEBUG)) {
				Logger.debug("OdsSummary", "real count of threats found = "
								+ mThreatsFound);
			}

			String detectedTitleHtml = String.format("<font color=\"#%06X\">%s</font>",
					getResources().getColor(mainColorId) & 0xFFFFFF,
					getString(R.string.vsm_str_scan_summary_detected));
			String detectedData = String.format("<font color=\"#%06X\">%s</font>",
					getResources().getColor(mainColorId) & 0xFFFFFF, Long.valueOf(mThreatsFound));
			
			title.setText(Html.fromHtml(detectedTitleHtml));
			numFoundString = detectedData;
		} else {
			if (mScanStatus == 4) {
				int color = getResources().getColor(R.color.text_reminder);
				String reminderTitleHtml = String.format("<font color=\"#%06X\">%s</font>",
						color & 0xFFFFFF,
						getString(R.string.vsm_str_scan_result_canceled));
				title.setText(Html.fromHtml(reminderTitleHtml));

				mainIconId = R.drawable.ic_reminder;
			} else {
				int color = getResources().getColor(mainColorId);
				String safeTitleHtml = String.format("<font color=\"#%06X\">%s</font>",
						color & 0xFFFFFF,
						getString(R.string.vsm_str_no_threats_found));
				title.setText(Html.fromHtml(safeTitleHtml));
			}
		}

		// The deleted row uses mainColorId, which keeps the safe colour in the canceled case
		// because only the icon changes there.
		int color = getResources().getColor(mainColorId);
		String deletedTitleHtml = String.format("<font color=\"#%06X\">%s</font>", color & 0xFFFFFF,
				getString(R.string.vsm_str_scan_summary_deleted));
		String deletedCountHtml = String.format("<font color=\"#%06X\">%s</font>", color & 0xFFFFFF,
				Long.toString(mThreatsDeleted));
		deletedTitle.setText(Html.fromHtml(deletedTitleHtml));

		mainIcon.setImageResource(mainIconId);

		TextView labelView = findViewById(R.id.id_scan_file_scanned);
		labelView.setText(Long.toString(mPackagesScanned));

		labelView = findViewById(R.id.id_scan_file_dected);
		// The detected count appears only when threats remain; otherwise its view is hidden.
		if (numFoundString != null) {
			labelView.setText(Html.fromHtml(numFoundString));
			labelView.setVisibility(View.VISIBLE);
		} else {
			labelView.setVisibility(View.GONE);
		}
		labelView = findViewById(R.id.id_scan_file_deleted);
		labelView.setText(Html.fromHtml(deletedCountHtml));
		labelView = findViewById(R.id.id_scan_elapsed_time);
		labelView.setText(formatElapsedTime(mElapsedTime));
	}

	private String formatElapsedTime(long millis) {
		if (Logger.isLoggable("OdsSummary", Log.DEBUG)) {
			Logger.debug("OdsSummary", "elapsed time " + millis);
		}

		// Milliseconds are floored to seconds with a minimum of one. 3725000 ms gives 01:02:05,
		// and 400 ms gives 00:00:01. Hours above 99 print with more digits.
		int seconds = (int) (millis / 1000);
		if (seconds == 0)
			seconds = 1;

		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		seconds %= 60;

		return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":"
				+ String.format("%02d", seconds);
	}

	private void loadStatistics() {
		synchronized (LOCK) {
			mInfecteduris = loadInfectedUris(appContext);
			loadScanStatistics(appContext);
			mScanStatus = loadScanDoneStatus(appContext);
		}
	}

	/**
	 * The preference keys are the URIs and their values are ignored. A failure is logged and the
	 * URIs gathered so far are returned.
	 */
	private List<String> loadInfectedUris(Context appcontext) {
		List<String> uris = new LinkedList<String>();
		SharedPreferences sharedPreferences = appcontext.getSharedPreferences(
				"com.zenrivio.vsmandroid.OdsSummary.infected.object.uri", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			try {
				Map<String, ?> values = sharedPreferences.getAll();
				Set<String> keys = values.keySet();
				for (String key : keys) {
					uris.add(key);
				}
			}catch(Exception e) {
				Logger.debugException("OdsSummary","",e);
			}
		}

		return uris;
	}

	/**
	 * Parses "scanned:found:elapsed", for example "120:2:45000". Fewer than three parts leave all
	 * three fields unchanged. A non-numeric part throws and is caught, keeping the values already
	 * set.
	 */
	private void loadScanStatistics(Context appContext) {
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(
				"com.zenrivio.vsmandroid.OdsSummary.scan.result.statis", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			try {
				String statistics = sharedPreferences.getString(
						"com.zenrivio.vsmandroid.OdsSummary.statistics.result", "");
				String reg = ":";
				String[] splits = TextUtils.split(statistics, reg);
				if (splits != null && splits.length >= 3) {
					mPackagesScanned = Long.valueOf(splits[0]).longValue();
					mThreatsFound = Long.valueOf(splits[1]).longValue();
					mElapsedTime = Long.valueOf(splits[2]).longValue();
				}
			}catch(Exception e) {
				Logger.debugException("OdsSummary","",e);
			}
		}
	}

	private int loadScanDoneStatus(Context appContext) {
		int scanStatus = 0;
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(
				"com.zenrivio.vsmandroid.OdsSummary.scan.result.statis", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			try {
				// A missing value reads as "", which Integer.valueOf rejects; the exception is
				// caught and the status stays 0.
				scanStatus = Integer.valueOf(sharedPreferences.getString(
						"com.zenrivio.vsmandroid.OdsSummary.scan.done.status", ""));
			}catch(Exception e) {
				Logger.debugException("OdsSummary","",e);
			}
		}

		return scanStatus;
	}

	/**
	 * Keeps what a finished scan gives its summary, in the form the summary reads back: the
	 * counts as "scanned:found:elapsed" and the end status (4 canceled). The deleted-threat count
	 * starts again with each scan.
	 */
	static void saveScanResult(Context context, int status, long scanned, long found, long elapsed) {
		// commit writes synchronously, so the values are stored before the deleted count is reset.
		synchronized (LOCK) {
			context.getSharedPreferences("com.zenrivio.vsmandroid.OdsSummary.scan.result.statis", Context.MODE_PRIVATE)
					.edit()
					.putString("com.zenrivio.vsmandroid.OdsSummary.statistics.result", scanned + ":" + found + ":" + elapsed)
					.putString("com.zenrivio.vsmandroid.OdsSummary.scan.done.status", Integer.toString(status))
					.commit();
			FileTrustManager.getInstance(context).resetDeletedThreatCount();
		}
	}
}
