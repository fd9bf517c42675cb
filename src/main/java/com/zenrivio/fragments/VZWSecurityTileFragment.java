/*
 * Dashboard tile that sums up three protections (web protection, Wi-Fi protection and app privacy)
 * as one status icon and description. refreshState reads each protection's current state, writes
 * it back into SettingsStore, and picks an "on", "off" or mixed indicator. It runs from bindView
 * and from every onResume, and it uses the icon and description views assigned in bindView.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.view.View;

import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.verizon.view.VZWTextView;
import com.zenrivio.widget.ImageView;
import com.zenrivio.wifi.LocationPermissions;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

public class VZWSecurityTileFragment extends TileFeatureFragment {
	private VZWTextView titleText;
	private ImageView statusIcon;
	private VZWTextView descriptionText;

	@Override
	public String getFeatureUri(Context context) {
		return getString(R.string.feature_snp);
	}

	@Override
	public CharSequence getTileTitle(Context context) {
		return getString(R.string.security_privacy);
	}

	@Override
	public int getTileTipIcon(Context context) {
		return 0;
	}

	@Override
	public int getTileIcon(Context context) {
		return R.drawable.ic_vs_security;
	}

	@Override
	public void onClick(View v){
		super.onClick(v);
		// Records the tile selection with the dashboard-report label after the base class has
		// handled the click.
		AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.SNP_FEATURE_SELECTED, null, null, getString(R.string.application_dashboard_report));
	}

	@Override
	protected void bindView(View rootView) {
		super.bindView(rootView);
		titleText = rootView.findViewById(R.id.tile_title);
		statusIcon = rootView.findViewById(R.id.title_status_icon);
		// Both views are made visible here. The description starts with the "off" text until
		// refreshState chooses the real one.
		statusIcon.setVisibility(View.VISIBLE);
		descriptionText = rootView.findViewById(R.id.tile_desc);
		descriptionText.setVisibility(View.VISIBLE);
		descriptionText.setText(R.string.security_privacy_sub_text_off);
		refreshState();
	}

	@Override
	public boolean showEmptyView() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshState();
	}

	private void refreshState() {
		boolean wsStatus = false;
		// Web protection is read from storage only when DeviceAdminChecker reports accessibility
		// as not disabled; otherwise it counts as off.
		if (!DeviceAdminChecker.isAccessibilityDisabled(getContext())) {
			wsStatus = SAStorageAgent.getSettingsStorage(getContext()).getBoolean("protection", false);
		}

		// The stored web-protection flag is updated with a callback that reports the value to
		// analytics through sendProtectionStatusAnalytics.
		SettingsStore.getInstance(getContext()).setWebProtectionEnabled(wsStatus, v -> sendProtectionStatusAnalytics( v));
		// Wi-Fi protection counts as on only if the location permission is present and the
		// "WiFiprotection" config flag is true.
		boolean wifiStatus = !LocationPermissions.isPermissionMissing(getContext()) && WifiConfigProvider.getInstance(getContext()).getBoolean("WiFiprotection", false);
		SettingsStore.getInstance(getContext()).setWifiProtectionEnabled(wifiStatus);
		boolean currentStatus = AppPrivacyManager.getInstance(getContext()).isEnabled();
		SettingsStore.getInstance(getContext()).setAppPrivacyEnabled(currentStatus);

		// All three on gives the enabled icon, all three off gives the disabled icon, and any mix
		// gives the mixed icon. For example, web on, Wi-Fi off and privacy on shows the mixed icon
		// with the "more" text.
		if ((wsStatus && wifiStatus && currentStatus)) {
			statusIcon.setImageResource(R.drawable.feature_enabled_indicator);
			descriptionText.setText(R.string.security_privacy_sub_text_on);
		} else if ((!wsStatus && !wifiStatus && !currentStatus)) {
			statusIcon.setImageResource(R.drawable.feature_disabled_indicator);
			descriptionText.setText(R.string.security_privacy_sub_text_off);
		} else {
			statusIcon.setImageResource(R.drawable.feature_enabled_disabled_indicator);
			descriptionText.setText(R.string.security_privacy_sub_text_more);
		}

	}

	private void sendProtectionStatusAnalytics(boolean value){
		AnalyticsEvents.trackEvent(requireContext(),
				VZGAEvent.PRODUCT_WEB_PROTECTION_STATUS_CHANGE,
				"VZWSecurityTileFragment",
				Boolean.toString(value),
				"VZWSecurityTileFragment");
	}

	public VZWTextView getTitleView() {
		return titleText;
	}

	@Override
	public FeatureCategory getFeatureCategory() {
		return null;
	}

	@Override
	public String getTargetIntent(Context context) {
		return null;
	}
}
