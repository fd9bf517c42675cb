/*
 * Adapts the security report screen. It sets the activity title on every resume and shows or hides
 * the protect-more-devices container. It also records an analytics event for every click routed to
 * onClick and wires no main menu button.
 */
package com.zenrivio.fragments;

import android.os.Bundle;
import android.view.View;

import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.quavevex.suite.R;
import com.quavevex.suite.fragments.SecurityReportFragment;

public class VZWSecurityReportFragment extends SecurityReportFragment {
    private View protectMoreDevicesContainer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The container is cached here, and onResume's visibility update relies on it being set.
        protectMoreDevicesContainer = view.findViewById(R.id.protect_more_devices_container);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.security_report));
        updateProtectMoreDevicesVisibility();
    }

    @Override
    protected boolean shouldShowMainMenuButton() {
        return VerizonSettings.getInstance(getActivity()).isMainMenuButtonVisible();
    }

    @Override
    public void onClick(View v) {
        // The analytics event is tracked after the base handling for every click that reaches this
        // method, whichever view was clicked.
        super.onClick(v);
        AnalyticsEvents.trackEvent(getActivity(), VZGAEvent.PROTECT_MORE_DEVICES_CLICKED,
                getString(R.string.protect_more_security_report_trigger), null,
                getString(R.string.application_dashboard_report));
    }

    @Override
    public void setupMainMenuButton(View view) {
        // Intentionally empty.
    }

    /**
     * Visibility is recomputed on each resume, so a change in the launch check shows up on return
     * to the screen.
     */
    private void updateProtectMoreDevicesVisibility() {
        if (LaunchIntents.canProtectMoreDevices(getActivity())) {
            protectMoreDevicesContainer.setVisibility(View.VISIBLE);
        }
        else {
            protectMoreDevicesContainer.setVisibility(View.GONE);
        }
    }
}
