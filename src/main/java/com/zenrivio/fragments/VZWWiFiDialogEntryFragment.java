package com.zenrivio.fragments;

import android.text.TextUtils;

import com.zenrivio.android.mmssuite.WiFiDialogEntryFragment;
import com.zenrivio.utils.SsidUtils;
import com.zenrivio.utils.WifiState;

public class VZWWiFiDialogEntryFragment extends WiFiDialogEntryFragment {

	@Override
	public void onResume() {
		super.onResume();

		WifiState wifistate = WifiState.getInstance(getActivity());
		String ssid = wifistate.getSsid();
		// An empty or null SSID leaves the summary set by the base class unchanged.
		if (!TextUtils.isEmpty(ssid)) {
			ssid = SsidUtils.formatSsid(ssid);
			setSummary(ssid);
		}
	}

}
