/*
 * Entry row for the safe Wi-Fi history. When the feature is enabled, the row opens the network
 * activity; when an upgrade is possible, it shows upsell text and opens the post-registration
 * screen; otherwise the row is hidden. The feature flag is checked again on each click, so the
 * action follows the current state, not the one seen when the view was built. Each path logs an
 * analytics event before or after it starts its activity.
 */
package com.zenrivio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWSafeWifiHistory extends EntryFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ImageView mIcon = view.findViewById(R.id.icon);
		// The shared entry layout has an icon that this row does not use.
		mIcon.setVisibility(View.GONE);
		TextView title = view.findViewById(R.id.title);
		boolean safeWifi = MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity());
		if (safeWifi) {
			title.setText(getResources().getString(R.string.safe_wifi_history));
		} else if (LaunchIntents.canUpgrade(getActivity())){
			title.setText(getResources().getString(R.string.upgrade_safe_wifi_history));
		} else {
			// Hidden rows still get the click listener below, but they cannot be tapped while
			// hidden.
			setHidden(true);
		}
		if (title != null) {
			title.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		// Only taps on the title act; other views routed here are ignored.
		if (i == R.id.title) {
			openSafeWifiAction();
		}
	}

	private void openSafeWifiAction() {
        boolean isVpnEnabled = MSSComponentConfig.ESAFE_WIFI.isEnabled(getActivity());
        if(isVpnEnabled) {
			Intent intent = QuaveVexIntents.SAFE_WIFI_NETWORK_ACTIVITY
					.getIntentObj(getActivity());
			// SINGLE_TOP reuses the activity if it is already on top, so repeated taps open no
			// duplicates.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			AnalyticsEvents.trackEvent(getContext().getApplicationContext(),VZGAEvent.VPN_ACTIVITY_ACTION_SELECTED, getString(R.string.summary_click),
					getString(com.zenrivio.verizon.vpn.R.string.safe_wifi_vpn_activity_label), getString(com.zenrivio.verizon.vpn.R.string.safe_wifi_vpn_screen_label));
		} else {
		    AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.PURCHASE_DESIRED, getString(R.string.security_report_upsell), null , null);
            // Records the upsell as the last trigger action and also sends it as an extra, so the
            // post-registration screen can tell where the purchase flow began.
            VerizonSettings.getInstance(getActivity()).setLastTriggerAction(getString(R.string.security_report_upsell));
            Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(getActivity());
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(getString(R.string.last_trigger_action),getString(R.string.security_report_upsell));
            startActivity(intent);
        }
	}
}
