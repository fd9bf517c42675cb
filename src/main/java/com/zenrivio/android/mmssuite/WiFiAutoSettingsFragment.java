/*
 * Provides a settings screen with one checkbox that turns Wi-Fi protection on or off, backed by
 * the "WiFiprotection" boolean in the Wi-Fi config file. onCreatePreferences inflates the XML and
 * finds the checkbox. onResume syncs the checked state and registers this fragment as the
 * checkbox's change listener. onPreferenceChange writes the value, starts or stops protection, and
 * requests missing permissions when enabling; the permission callback writes true again once all
 * are granted and shows a toast otherwise.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.sa.resources.R;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.config.WifiConfigProvider;

public class WiFiAutoSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {
	private CheckBoxPreference wifiProtectionPref;

	@Override
	protected void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
		// Any exception is swallowed. If the lookup fails, wifiProtectionPref stays null and the
		// onResume block then fails inside its own catch.
		try {
			addPreferencesFromResource(R.xml.preference_wifi_popup);
			wifiProtectionPref = (CheckBoxPreference) findPreference("wifi_pref_protection_settings_key");
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The checkbox shows unchecked whenever permissions are missing, even if the stored
			// flag is true.
			wifiProtectionPref.setChecked(isWifiProtectionEnabled(getActivity()));
			wifiProtectionPref.setOnPreferenceChangeListener(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false if any required permission is missing, whatever the stored flag says.
	 * Otherwise it returns the stored flag, which defaults to false.
	 */
	private boolean isWifiProtectionEnabled(Context context) {
		if (SAComponent.hasMissingPermissions(context))
			return false;
		ConfigFile wifiSettings = (ConfigFile) WifiConfigProvider.getInstance(context);
		return wifiSettings.getBoolean("WiFiprotection", false);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		FragmentActivity activity = getActivity();

		if (activity != null) {

			if ("wifi_pref_protection_settings_key".equals(preference.getKey())) {

				if (newValue != null && newValue instanceof Boolean) {

					ConfigFile c = (ConfigFile) WifiConfigProvider.getInstance(activity);
					ConfigFile.Editor editor = c.edit();
					// The value is saved before start or stop runs, so it is stored even when the
					// checkbox change is rejected below.
					editor.putBoolean("WiFiprotection", (Boolean) newValue).apply();
					if (((Boolean) newValue).booleanValue()) {
						WifiHelper.getInstance(activity).startProtection();
						// With every permission granted, returning true lets the checkbox toggle.
						// Otherwise permissions are requested and false is returned, so the
						// checkbox stays unchecked while the stored flag already reads true.
						if (!SAComponent.hasMissingPermissions(activity))
							return true;
						try {
							requestWifiPermissions();
						} catch (Exception e) {
						}
						return false;
					}

					// Reached only when the new value is false.
					WifiHelper.getInstance(activity).stopProtection();
				}
			}
		}
		// A detached fragment, any other key, or a non-Boolean value accepts the change with no
		// side effects.
		return true;
	}

	protected void requestWifiPermissions() throws Exception {
		final Activity activity = getActivity();
		if (activity == null)
			return;
		{
			// The denied subset is used only for reporting; the request itself asks for the full
			// required list.
			String[] missingPermissions = PermissionUtils.getDeniedPermissions(activity,SAComponent.getRequiredPermissions());
			PermissionUtils.reportPermissions(activity, "Wi-Fi Security",
					missingPermissions, null);
			((BaseActivity) activity).requestPermissions(SAComponent.getRequiredPermissions(), new BaseActivity.PermissionResultListener() {
				@Override
				public void onRequestPermissionsResult(String permissions[],
						boolean grantResults[], String reportPermissions[], boolean reportResults[]) {
					PermissionUtils.reportPermissions(activity
							.getApplicationContext(), "Wi-Fi Security", reportPermissions, reportResults);
					boolean hasAllPermission = PermissionUtils.allGranted(grantResults);
					// On denial the stored flag is not reset, so it keeps the true written in
					// onPreferenceChange.
					if (hasAllPermission)
					{
						ConfigFile c = (ConfigFile) WifiConfigProvider.getInstance(activity);
						ConfigFile.Editor editor = c.edit();
						editor.putBoolean("WiFiprotection", true).apply();
					} else {
						Logger.log("EntryFragment", "show no permission toast.");
						MessageToast.makeText(WiFiAutoSettingsFragment.this.getActivity(),R.string.ws_no_permissions_tips,
								1).show();
					}
				}
			
			});
		}
	}
}
