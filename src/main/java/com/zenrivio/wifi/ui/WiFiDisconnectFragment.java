/*
 * Shows a disconnect button only while the shared WifiHelper reports a Medium or High risk level.
 * The fragment listens to the helper between onStart and onStop. onResume and the network, risk
 * and status callbacks all re-read the level and post the visibility change to the UI thread. On
 * API 26 and above, the button opens the system Wi-Fi settings and shows a toast naming the
 * connected network. Earlier versions call WifiUtils.disconnect directly.
 */
package com.zenrivio.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zenrivio.android.concurrent.UIThreadHandler;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.network.WifiConnection;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifisecurity.resources.R;

public class WiFiDisconnectFragment extends BaseFragment implements
		WifiHelper.Listener, View.OnClickListener {
	private WifiHelper wifiMonitor = null;
	private Button disconnectButton = null;
	private View disconnectContainer = null;

	public WiFiDisconnectFragment() {
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.disconnect_fragment;
		// The helper is obtained here, before onStart, onResume and the callbacks use it.
		wifiMonitor = WifiHelper.getInstance(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		disconnectButton = view.findViewById(R.id.wifi_disconnect_btn);
		disconnectContainer = view.findViewById(R.id.disconnect_container);
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click that arrives after the fragment is detached is ignored.
				if(getContext() == null)
					return;
				// From API 26 the user is sent to the Wi-Fi settings instead
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
					String ssid = getConnectedSsid();
					// Falls back to the default wording when no connected SSID is available.
					String ssidString = ssid != null ? ssid :
						getString(R.string.wifi_tutorial_disconnect_default);
					String message = getString(R.string.wifi_tutorial_disconnect,
							ssidString);
					Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
				} else {
					WifiUtils.disconnect(getContext());
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		if (wifiMonitor != null) {
			wifiMonitor.addListener(this);
		}
	}

	@Override
	public void onStop() {
		if (wifiMonitor != null) {
			wifiMonitor.removeListener(this);
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateVisibility();
	}

	private void updateVisibility() {
		// The level is read on the calling thread, and only the view changes are posted. Low hides
		// the container. Medium and High show it and move focus to the button.
		final WifiRisk.RiskLevel level = wifiMonitor.getRiskLevel();
		UIThreadHandler.post( new Runnable() {
			@Override
			public void run() {
				switch(level) {
				case Low:
					disconnectContainer.setVisibility(View.GONE);
					disconnectContainer.invalidate();
					break;
				case High:
					disconnectContainer.setVisibility(View.VISIBLE);
					disconnectButton.invalidate();
					disconnectButton.requestFocus();
					break;
				case Medium:
					disconnectContainer.setVisibility(View.VISIBLE);
					disconnectButton.invalidate();
					disconnectButton.requestFocus();
					break;
				}
			}
		});
	}

	private String getConnectedSsid() {
		AccessPoint network = wifiMonitor.getAccessPoint();
		return WifiUtils.buildDescription(network != null ? network.getSSID() : null);
	}

	@Override
	public void onNetworkChanged(AccessPoint network) {
		updateVisibility();
	}

	@Override
	public void onRiskChanged(WifiConnection current, WifiRisk risk,
							  Object trigger) {
		updateVisibility();
	}

	@Override
	public void onStatusChanged() {
		updateVisibility();
	}

	@Override
	public void onClick(View view) {

	}
}
