/*
 * Defines the Wi-Fi protection entry tile: it sets the feature key, icon, title and detail
 * fragment class, and rebuilds its status when the WiFiprotection key changes. refreshStatus shows
 * Reminding with an off label only when the feature is licensed, the stored flag is false and the
 * component is enabled. Every other case shows Safe with an on label.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.mmssuite.SAMainEntryFragment;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.quavevex.suite.R;

public class VZWWifiMainEntryFragment extends SAMainEntryFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_wifi_protection);
        mAttrIcon = R.drawable.ic_wifi_watermark;
        mAttrTitle = context.getString(R.string.mms_wifi_main_title);
        mAttrFragmentClass = VZWWifiMMSMainFragment.class.getName();
    }

    @Override
    public void onStorageChanged(ConfigFile configFile, String key) {
        if (key.equals("WiFiprotection")) {
            TaskRunner.post(new Runnable() {
                public void run() {
                    refreshStatus();
                }
            });
        }
    }

    protected void refreshStatus() {
        final Activity activity = getActivity();
        if (activity == null || !isFeatureEnable()) {
            return;
        }
        RiskLevel status = RiskLevel.Safe;
        int statusColor = R.color.text_safe;
        int statusStringID = R.string.state_on;
        // An unlicensed feature counts as protected. A licensed one is unprotected when the
        // WiFiprotection flag is false or unset.
        boolean nonProtected = new LicenseManager(activity).isFeatureEnabled(
                activity.getString(R.string.feature_wifi_protection))
                ? !wifiStorage.getBoolean("WiFiprotection", false) : false;

        boolean disabled = nonProtected
                && !MSSComponentConfig.EWiFiProtection.isEnabled(activity.getApplicationContext());
        // Only a switched-off protection on an enabled component is shown as a reminder
        nonProtected = (nonProtected && !disabled);

        if (nonProtected) {
            status = RiskLevel.Reminding;
            statusColor = R.color.text_reminder;
            statusStringID = R.string.state_off;
        }
        // Masking drops the alpha byte, so 0xFF33AA00 becomes 0x33AA00 and %06X prints 33AA00.
        final int statusColorRGB = activity.getResources().getColor(statusColor) & 0xFFFFFF;
        String statusFormat = "<font>%s</font><font color=\"#%06X\">%s</font>";
        // The inherited summary text comes first, followed by the on or off label in the status
        // color.
        String subtitle = String.format(statusFormat, summary, statusColorRGB, activity.getString(statusStringID));
        // A selected tile shows no summary; only its risk status is still set.
        if (isSelected()) {
            setSummary(null);
        } else {
            setSummary(Html.fromHtml(subtitle));
        }
        setStatus(status);

    }
}
