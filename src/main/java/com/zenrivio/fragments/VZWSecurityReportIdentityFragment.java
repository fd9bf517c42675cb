/*
 * Shows the identity monitoring numbers in the dashboard security report: how many emails are
 * monitored and how many breaches have been addressed. The base StatusFeatureFragment creates the
 * root view from the layout set in onInitializeAttributes. bindViews then finds the four labels,
 * sets their accessibility order and fills the counts from IdentityPreferences. onResume binds
 * again each time, so counts changed while the screen was away are shown. The count views are
 * greyed out when the identity component is disabled.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.identity.utils.storage.IdentityPreferences;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.quavevex.suite.R;

/**
 * Implements the identity monitoring status in the dashboard report.
 */
public class VZWSecurityReportIdentityFragment extends StatusFeatureFragment {
    private static final String logTag = VZWSecurityReportIdentityFragment.class.getSimpleName();
    private TextView monitoredEmailsCount;
    private TextView breachAddressedCount;
    private TextView monitoredEmails;
    private TextView breachAddressed;
    private TextView pageTitle;
    private View rootView;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // The layout resource is set in mAttrLayout for the base class to use when it builds the
        // view.
        mAttrLayout = R.layout.security_report_identity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept so that onResume can bind it again without inflating it a second
        // time.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {

        monitoredEmailsCount = rootView.findViewById(R.id.txt_monitoredEmailsCount);
        monitoredEmails = rootView.findViewById(R.id.txt_monitoredEmails);
        breachAddressedCount = rootView.findViewById(R.id.txt_BreachAddressedCount);
        breachAddressed = rootView.findViewById(R.id.txt_BreachAddressed);
        pageTitle = rootView.findViewById(R.id.pageTitle);

        configureAccessibility();

        // The enabled state follows whether the identity component is turned on in config. The
        // counts are shown either way.
        updateCounts(MSSComponentConfig.EIDTP.isEnabled(getActivity()));
    }

    private void configureAccessibility() {
        // Traversal ordering needs API 22 (Lollipop MR1) or later. On older versions this whole
        // block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Each label is read before its number, so a screen reader announces the label and
            // then the count.
            monitoredEmails.setAccessibilityTraversalBefore(R.id.txt_monitoredEmailsCount);
            monitoredEmailsCount.setAccessibilityTraversalAfter(R.id.txt_monitoredEmails);

            breachAddressed.setAccessibilityTraversalBefore(R.id.txt_BreachAddressedCount);
            breachAddressedCount.setAccessibilityTraversalAfter(R.id.txt_BreachAddressed);

            AccessibilityManager am = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean touchExplorationEnabled = am.isTouchExplorationEnabled();
            // With touch exploration on, every label and count is made focusable so it can be
            // reached one by one. With it off, they are not focusable.
            if (touchExplorationEnabled)  {
                monitoredEmails.setFocusable(true);
                monitoredEmailsCount.setFocusable(true);
                breachAddressed.setFocusable(true);
                breachAddressedCount.setFocusable(true);

                pageTitle.setSelected(false);
                monitoredEmails.setSelected(false);
                monitoredEmailsCount.setSelected(false);
                breachAddressed.setSelected(false);
                breachAddressedCount.setSelected(false);
            }
            else {
                monitoredEmails.setFocusable(false);
                monitoredEmailsCount.setFocusable(false);
                breachAddressed.setFocusable(false);
                breachAddressedCount.setFocusable(false);
            }
        }
    }


    /**
     * Updates the counts and their enabled state.
     *
     * @param enable whether the count views are enabled
     */
    protected void updateCounts(boolean enable) {

        // Returns early when the views have not been bound yet.
        if (breachAddressedCount == null || monitoredEmailsCount == null) {
            return;
        }

        monitoredEmails.setEnabled(enable);
        breachAddressedCount.setEnabled(enable);
        breachAddressed.setEnabled(enable);
        monitoredEmailsCount.setEnabled(enable);
        // Values come from stored preferences and default to 0. A user with no stored asset count
        // sees "0".
        monitoredEmailsCount.setText(String.valueOf(getAssetCount()));
        breachAddressedCount.setText(String.valueOf(getResolvedBreachCount()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // rootView is null until onCreateView runs, so a resume before then binds nothing.
        if (rootView != null) {
            bindViews(rootView);
        }

    }

    @Override
    public void onPause() {
        super.onPause();


    }

    private int getAssetCount() {
        return IdentityPreferences.getInt(getContext(), "dws_asset_count", 0);
    }

    private int getResolvedBreachCount() {
        return IdentityPreferences.getInt(getContext(), "dws_resolved_breach_count", 0);
    }
}
