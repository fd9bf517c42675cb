/*
 * Hosts a list of feature tiles as child fragments plus an Activity Report tile. Tapping the
 * report tile starts an in-app activity and sends two analytics reports. The public location
 * getters give window coordinates of views inside the child tiles, and getActivityReportTitle
 * exposes the report tile's title view. They work only once onViewCreated has run.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.verizon.view.VZWTextView;
import com.quavevex.suite.R;

public class ComponentListFragment  extends BaseFragment implements View.OnClickListener{
    private View navActivityReport;
    private VZWTextView activityReportTitle;
    
    @Override
    protected void onInitializeAttributes(Context context) {
        
        super.onInitializeAttributes(context);
        
        //Set the layout resource
        mAttrLayout = R.layout.fragment_component_list;        
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        //Set the click listener for the Activity Report tile
        navActivityReport = view.findViewById(R.id.nav_activity_report);
    	navActivityReport.setOnClickListener(this);

        // Kept only so getActivityReportTitle can hand this view to callers.
        activityReportTitle = view.findViewById(R.id.activity_report_tile_title);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.nav_activity_report:
                // The activity is launched first, then the click is reported to both analytics
                // paths.
                launchActivity("mcafee.intent.action.actr");
                reportActivityReportClick();
                final Analytics ga = new Analytics();
                ga.reportFeature(getActivity(), "Activity Report");
                break;
        }
    }

    private void reportActivityReportClick() {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                VZGAEvent.ACTIVITY_REPORT_FEATURE_SELECTED, getString(R.string.summary_click), null,
                getString(R.string.application_dashboard_report));
    }

    /**
     * Restricting the implicit intent to this app's package keeps another app from answering the
     * action. setFlags replaces all flags with SINGLE_TOP, and addFlags then adds NEW_TASK to it.
     */
    private void launchActivity(String action) {
        Intent intobj = new Intent(action);
        intobj.setPackage(getContext().getPackageName());
        intobj.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intobj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intobj);
    }

    /**
     * Returns {x, y} of the security tile title in window coordinates. It stays {0, 0} when the
     * child fragment is absent, not resumed or not visible, so callers cannot tell that case from
     * a real origin. The cast throws if the fragment at that id is of another type.
     */
    public int[] getSecurityTileLocation() {
        int[] location = new int[2];
        VZWSecurityTileFragment fragment = (VZWSecurityTileFragment) getChildFragmentManager().findFragmentById(R.id.security);
        if (fragment != null && fragment.isResumed() && fragment.isVisible()) {
            VZWTextView titleTV = fragment.getTitleView();
            titleTV.getLocationInWindow(location);
        }
        return location;
    }

    public int[] getSafeWifiTileLocation() {
        int[] location = new int[2];
        VZWSafeWifiTileFragment fragment = (VZWSafeWifiTileFragment) getChildFragmentManager().findFragmentById(R.id.safe_wifi);
        if (fragment != null && fragment.isResumed() && fragment.isVisible()) {
            VZWTextView titleTV = fragment.getTileTitleView();
            titleTV.getLocationInWindow(location);
        }
        return location;
    }

    /**
     * Uses the Safe Wi-Fi tile's update-timestamp view as the position of its action.
     */
    public int[] getSafeWifiActionLocation() {
        int[] location = new int[2];
        VZWSafeWifiTileFragment fragment = (VZWSafeWifiTileFragment) getChildFragmentManager().findFragmentById(R.id.safe_wifi);
        if (fragment != null && fragment.isResumed() && fragment.isVisible()) {
            VZWTextView actionView = fragment.getUpdateTimestampView();
            actionView.getLocationInWindow(location);
        }
        return location;
    }

    /**
     * Same rules as the other getters: {0, 0} unless the identity tile is resumed and visible.
     */
    public int[] getIdtpTileLocation() {
        int[] location = new int[2];
        VZWIDTPTileFragment fragment = (VZWIDTPTileFragment) getChildFragmentManager().findFragmentById(R.id.idtp);
        if (fragment != null && fragment.isResumed() && fragment.isVisible()) {
            VZWTextView idtpTV = fragment.getTitleView();
            idtpTV.getLocationInWindow(location);
        }
        return location;
    }

    public int[] getSecurityAdvisorTileLocation() {
        int[] location = new int[2];
        VZWSecurityAdvisorTileFragment fragment = (VZWSecurityAdvisorTileFragment) getChildFragmentManager().findFragmentById(R.id.security_advisor);
        if (fragment != null && fragment.isResumed() && fragment.isVisible()) {
            VZWTextView titleTV = fragment.getTileTitleView();
            titleTV.getLocationInWindow(location);
        }
        return location;
    }

    public View getActivityReportTitle() {
        return activityReportTitle;
    }
}
