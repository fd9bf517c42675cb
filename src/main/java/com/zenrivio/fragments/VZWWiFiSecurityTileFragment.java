/*
 * Wi-Fi security tile that adds a status icon beside its title showing whether Wi-Fi protection is
 * active. The icon is looked up and set when the view is bound and refreshed again on every
 * resume, so changes made elsewhere appear when the user returns. Protection counts as active only
 * when the Wi-Fi config exists, its "WiFiprotection" flag is true and no location permission is
 * missing.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.view.View;

import com.zenrivio.widget.ImageView;
import com.zenrivio.wifi.LocationPermissions;
import com.zenrivio.android.storage.SettingsStorage;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wifi.ui.WiFiSecurityTileFragment;
import com.quavevex.suite.R;

public class VZWWiFiSecurityTileFragment extends WiFiSecurityTileFragment {

    private ImageView statusIcon;

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.wifi_security_title);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.wifi_security_main;
    }

    @Override
    protected void bindView(View root) {
        super.bindView(root);

        // setPadding takes pixels, so the 5-pixel right gap does not scale with screen density.
        statusIcon = root.findViewById(R.id.title_status_icon);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setPadding(0, 0, 5, 0);
        updateStatusIcon();
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateStatusIcon dereferences statusIcon, so this relies on bindView having run before
        // onResume.
        updateStatusIcon();
    }

    private void updateStatusIcon() {
        if (isWiFiProtectionOn()) {
            statusIcon.setImageResource(R.drawable.feature_enabled_indicator);
        } else {
            statusIcon.setImageResource(R.drawable.feature_disabled_indicator);
        }
    }

    /**
     * A null config or a missing location permission both count as off, even when the stored flag
     * is true.
     */
    private boolean isWiFiProtectionOn() {
        SettingsStorage config = WifiConfigProvider.getInstance(getContext());
        return config != null &&
            config.getBoolean("WiFiprotection", false) &&
            !LocationPermissions.isPermissionMissing(getContext());
    }

    @Override
    public int getTileTipIcon(Context context) {
        return 0;
    }

    @Override
    public boolean isSafeWifiEnabled() {
        return true;
    }
}
