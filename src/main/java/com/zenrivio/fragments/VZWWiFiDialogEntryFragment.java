/*
 * Each time the fragment resumes, sets the entry summary to a description built from the current
 * access point's SSID.
 */
package com.zenrivio.fragments;

import android.text.TextUtils;

import com.zenrivio.android.mmssuite.WiFiDialogEntryFragment;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;

public class VZWWiFiDialogEntryFragment extends WiFiDialogEntryFragment {

	@Override
	public void onResume() {
		super.onResume();

		AccessPoint wifistate = WifiUtils.getCurrentAccessPoint(getActivity());
		String ssid = wifistate.getSSID();
		// A null or empty SSID leaves the summary set by the superclass unchanged.
		if (!TextUtils.isEmpty(ssid)) {
			ssid = com.zenrivio.wifi.util.WifiUtils.buildDescription(ssid);
			setSummary(ssid);
		}
	}

}
