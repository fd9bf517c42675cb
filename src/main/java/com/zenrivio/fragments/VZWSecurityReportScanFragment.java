/*
 * Shows a scan report: when the last scan ran, how many scheduled scans have run and how many app
 * scans have run, all read from SettingsStore. bindViews looks up the views, sets their
 * accessibility behaviour and fills them with the stored values. It runs from onCreateView and
 * again from each onResume, so the figures are re-read every time the fragment returns to the
 * foreground. Nothing is cached between calls; every refresh reads SettingsStore again.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.DateFormatUtils;
import com.quavevex.suite.R;

public class VZWSecurityReportScanFragment extends StatusFeatureFragment{

    private View rootView;
    private static final String TAG = VZWSecurityReportScanFragment.class.getSimpleName();
    private TextView scheduleVirusScanText;
    private TextView scanDateText;
    private TextView lastScanText;
    private TextView appScansText;
    private TextView scheduleScanTitle;
    private TextView appsScanTitle;
    private TextView pageTitle;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Picks the layout resource for this fragment. Every id looked up in bindViews must exist
        // in the view that super.onCreateView returns.
        mAttrLayout = R.layout.security_report_scan;
    }

    private LinearLayout lastScanDateContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may return null. In that case binding is skipped, and onResume makes the
        // same null check before rebinding.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView != null){
            bindViews(this.rootView);
        }
        return this.rootView;
    }

    private void bindViews(View rootView) {
        this.scheduleVirusScanText = rootView.findViewById(R.id.txt_schedulevirusscan);
        this.scheduleScanTitle = rootView.findViewById(R.id.schedule_scan_title);
        this.appsScanTitle = rootView.findViewById(R.id.apps_scan_title);
        this.appScansText = rootView.findViewById(R.id.txt_appscans);
        this.scanDateText = rootView.findViewById(R.id.txt_scandate);
        this.lastScanText = rootView.findViewById(R.id.txt_lastscan);
        this.lastScanDateContainer = rootView.findViewById(R.id.ln_last_scan_date_container);
        pageTitle = rootView.findViewById(R.id.pageTitle);

        // Runs right after the views are looked up, because it dereferences every one of them,
        // including pageTitle.
        updateAccessibility();

        long lastScanTime = SettingsStore.getInstance(getContext()).getLastScanTime();

        // A stored time of zero or less means no scan is recorded, so the whole last-scan row is
        // hidden instead of showing a formatted date. For example, 0 hides the container, and any
        // positive epoch-millisecond value shows it and formats the date.
        if (lastScanTime > 0) {
            lastScanDateContainer.setVisibility(View.VISIBLE);
            String time = DateFormatUtils.formatDateTime(getContext(), lastScanTime);
            // The leading space separates the formatted date from the label text beside it.
            scanDateText.setText(" " + time);
        } else {
            lastScanDateContainer.setVisibility(View.GONE);
        }

        // Both counts are shown as plain decimal strings made by concatenating them with an empty
        // string. For example, a count of 3 is shown as "3".
        int scheduledScans = SettingsStore.getInstance(getActivity()).getScheduledScanCount();
        scheduleVirusScanText.setText(""+scheduledScans);
        int instantScans = SettingsStore.getInstance(getActivity()).getAppScanCount();
        appScansText.setText(""+instantScans);
    }

    // Sets the traversal order and focusability depending on touch exploration
    private void updateAccessibility() {
        // The traversal API needs API 22 or later. On older devices none of these accessibility
        // settings are applied, and the views keep their layout defaults.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // These three calls form a reading chain: schedule title, then its count, then the
            // app-scan title, then its count.
            scheduleScanTitle.setAccessibilityTraversalBefore(R.id.txt_schedulevirusscan);
            scheduleVirusScanText.setAccessibilityTraversalBefore(R.id.apps_scan_title);
            appsScanTitle.setAccessibilityTraversalBefore(R.id.txt_appscans);
            AccessibilityManager manager = (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean isEnabled = manager.isTouchExplorationEnabled();
            // With touch exploration on, each text view is made focusable and unselected so it can
            // be read on its own. With it off, focus is removed again. pageTitle's selection is
            // cleared only in the first case.
            if(isEnabled){
                Logger.debug(TAG, "enabled");
                scheduleScanTitle.setFocusable(true);
                scheduleVirusScanText.setFocusable(true);
                appsScanTitle.setFocusable(true);
                appScansText.setFocusable(true);
                scanDateText.setFocusable(true);
                lastScanText.setFocusable(true);
                scheduleScanTitle.setSelected(false);
                scheduleVirusScanText.setSelected(false);
                appsScanTitle.setSelected(false);
                appScansText.setSelected(false);
                scanDateText.setSelected(false);
                lastScanText.setSelected(false);
                pageTitle.setSelected(false);
            } else{
                Logger.debug(TAG, "disabled");
                scheduleScanTitle.setFocusable(false);
                scheduleVirusScanText.setFocusable(false);
                appsScanTitle.setFocusable(false);
                appScansText.setFocusable(false);
                scanDateText.setFocusable(false);
                lastScanText.setFocusable(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding here refreshes the last-scan date and both counts from storage whenever the
        // fragment resumes.
        if(rootView != null){
            bindViews(this.rootView);
        }
    }
}
