/*
 * Shows the app privacy entry of the security report as a bold title plus an HTML summary built
 * from the privacy manager's apps-to-review count and initial scan state, and the last
 * privacy-issue time kept in the settings store. onStart refreshes the summary and then registers
 * the fragment as a privacy listener when the manager reports itself available. onStop unregisters
 * it. Status changes are posted through runOnUiThread before the summary is rebuilt. ScanState
 * gathers the manager's values for one refresh.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.DateFormatUtils;

import java.util.List;

/**
 * Security report entry that shows the app privacy scan summary.
 */
public class APSecurityReportFragment extends SecurityReportEntryFragment implements AppPrivacyManager.AppPrivacyListener {
    private static final int WARNING_BACKUP_DAYS = 1;
    private static final int WARNING_DAYS_FOR_OVER_SIX_MONTHS = 30 * 6 + 3;

    @Override
    public void onAPStatusChanged(final int statusmask) {
        // getActivity() is null while the fragment is detached, so there is no activity to post
        // the refresh to.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // only the status bits that affect the summary trigger a refresh
                if ((statusmask & 0x16) != 0) {
                    refreshFragment();
                }
            }
        });

    }

    /**
     * Kept and removed app lists are not used; the summary is rebuilt only on status changes and
     * on start.
     */
    @Override
    public void onAppPrivacyKept(List<String> keptAppList) {

    }

    @Override
    public void onAppPrivacyRemoved(List<String> removedAppList) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // The refresh runs before registering, so the summary is current even when the manager is
        // unavailable and no listener is added.
        refreshFragment();
        if (AppPrivacyManager.isAvailable(getActivity())) {
            AppPrivacyManager.getInstance(getActivity()).registerListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppPrivacyManager.getInstance(getActivity()).unregisterListener(this);
    }

    /**
     * Holds the scan values read for one refresh. The defaults (-1, empty date, 0 hours) remain
     * when the manager's last scan time is 0. Equality compares only appToReview, lastScanTime and
     * initialScanState, so date, days and hours are ignored.
     */
    class ScanState {
        long lastScanTime = -1;

        int days = -1;

        String date = "";

        double hours = 0D;

        int initialScanState = 0;
        int appToReview;

        public ScanState() {
        }

        /**
         * Copies every field of the given state, including the derived date, days and hours.
         */
        public ScanState(ScanState scanState) {
            appToReview = scanState.appToReview;
            lastScanTime = scanState.lastScanTime;
            days = scanState.days;
            date = scanState.date;
            hours = scanState.hours;
            initialScanState = scanState.initialScanState;
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }

            if (object == null || !(object instanceof ScanState)) {
                return false;
            }

            ScanState entry = (ScanState) object;
            if (entry.appToReview == appToReview && entry.lastScanTime == lastScanTime
                    && entry.initialScanState == initialScanState) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (Integer.toString(appToReview) + " " + Long.toString(appToReview)).hashCode();
        }
    }

    /**
     * Builds the summary from scratch on each call. It returns early when detached, and leaves the
     * summary empty when the manager is unavailable.
     */
    private void refreshFragment() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ScanState currentState = getScanState(activity);
        Resources res = activity.getResources();
        StringBuffer summary = new StringBuffer();
        // The summary is cleared before the availability check, so an unavailable manager leaves
        // no stale text behind.
        setSummary(null);
        if (!AppPrivacyManager.isAvailable(activity)) {
            return;
        }
        this.setTitleBold(Html.fromHtml(this.getResources().getString(R.string.tile_app_privacy)));
        String lastScanDateTime = getLastPrivacyIssueFoundDate(getContext());
        // With 3 apps to review, the plural message for 3 is wrapped in a font tag. The reminder
        // color is masked to 24 bits (0xFFFF8800 becomes "FF8800") so the alpha byte does not
        // reach the HTML.
        if (currentState.appToReview > 0) {
            //summary is shown in the reminder color
            summary.append(String.format("<font color=\"#%06X\">%s</font>", 
                    (0xffffff & getResources().getColor(R.color.text_reminder)),
                    res.getQuantityString(R.plurals.ap_module_message_post, currentState.appToReview, currentState.appToReview)));
          // A relative date containing "Today" is appended after a space. Any other non-empty date
          // gets " on ", and an empty string (no issue time stored) adds nothing.
          if(lastScanDateTime.contains("Today")) {
            summary.append(" " + lastScanDateTime);
          } else if (!lastScanDateTime.isEmpty()) {
            summary.append(" on " + lastScanDateTime);
          }
        } else {
            // Only an initial scan state of exactly 2 shows the safe-colored "none" message; every
            // other value shows the never-completed text.
            if (currentState.initialScanState != 2) {
                summary.append(this.getResources().getString(R.string.ap_scan_never_completed));
            } else {
                summary.append(String.format("<font color=\"#%06X\">%s</font>", 
                        (0xffffff & (getResources().getColor(R.color.text_safe))),
                        res.getString(R.string.ap_module_message_none)));
            }

        }

        // Html.fromHtml turns the font tags into colored spans for display.
        setSummary(Html.fromHtml(summary.toString()));
    }

    /**
     * A stored time of 0 means no issue was recorded and yields an empty string; otherwise the
     * time is formatted as a relative date.
     */
    protected String getLastPrivacyIssueFoundDate(Context context) {
      long lastPrivacyIssueTime = SettingsStore.getInstance(context).getLastPrivacyIssueFoundTime();
      if(lastPrivacyIssueTime == 0){
        return "";
      }
      
      return DateFormatUtils.formatRelativeDate(context, lastPrivacyIssueTime);
      
    }

    private ScanState getScanState(Context context) {
        ScanState scanState = new ScanState();

        long lastScanTime = AppPrivacyManager.getInstance(context).getLastScanTime();
        scanState.initialScanState = AppPrivacyManager.getInstance(context).getInitialScanState();
        scanState.appToReview = AppPrivacyManager.getInstance(context).getAppsToReviewCount();

        scanState.lastScanTime = lastScanTime;

        // Date, days and hours are derived only for a recorded scan time, so a time of 0 keeps the
        // ScanState defaults.
        if (lastScanTime != 0) {
            scanState.date = DateFormatUtils.formatDate(context, lastScanTime);
            scanState.days = DateFormatUtils.getDaysSince(lastScanTime);
            scanState.hours = DateFormatUtils.getHoursSince(lastScanTime);
        }

        return scanState;
    }

    private String getLastPrivacyScanDateTime(Context context) {
        long lastScanTime = AppPrivacyManager.getInstance(context).getLastScanTime();
        return DateFormatUtils.formatDateTime(context, lastScanTime);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 0);
    }

}
