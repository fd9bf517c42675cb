/*
 * Adds VPN and version bookkeeping to the base manage-space screen, whose clear-data label is
 * filled in with the app name. When reset is clicked, an active VPN is first turned off in
 * settings and a VPN dialog is shown, and then the base reset runs. The VPN permission-shown value
 * is read during the permission check and kept in a field. The save-state step writes it back
 * after the base save, together with the package's last update time.
 */
package com.zenrivio.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.vpn.manager.VpnManager;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.verizon.vpn.ui.VpnDialog;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.IxsaRixBaseActivity;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

public class VZWManageSpaceActivity extends IxsaRixBaseActivity {
    private static final String TAG = "VZWManageSpaceActivity";

    private long permissionShownBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The clear-data template gets the app name as its only argument, so the label names this
        // app.
        String replacementString = StringFormatter.format(getString(R.string.ws_clear_data), new String[]{getString(R.string.app_name)});
        TextView LabelClearData = findViewById(R.id.LabelClearData);
        LabelClearData.setText(replacementString);
    }

    @Override
    protected void onResetClicked() {
        Logger.debug(TAG, "reset clicked");
        // Runs before the base reset so the VPN setting is switched off and the dialog is raised
        // while the VPN is still active.
        disableVpnIfActive();
        super.onResetClicked();
    }

    @Override
    protected void onPermissionCheck() {
        WifiHelper.getInstance(this).refresh();
        // Captured here so onSaveState can write the same value back after the base class has
        // saved its state.
        permissionShownBefore = VpnStorage.getInstance(this).getPermissionShownBefore();
        Logger.debug(TAG, "isPermissionShownBefore: " + permissionShownBefore);
        super.onPermissionCheck();
    }

    @Override
    protected void onSaveState() {
        super.onSaveState();

        // Must follow super.onSaveState(), so this stored value is the last write for this key in
        // this step.
        VpnStorage.getInstance(this).setPermissionShownBefore(permissionShownBefore);
        saveLastUpdateTime();
    }

    private void disableVpnIfActive() {
        VpnManager vpnManager = VpnManager.getInstance(getApplicationContext());
        // for the vpn
        if (vpnManager.isVpnActive()) {
            VpnDialog vpnDlg = new VpnDialog();
            // The setting is turned off before the dialog is shown, so it is already off whatever
            // the user does in the dialog.
            SettingsStore.getInstance(this).setVpnEnabled(false);
            vpnDlg.show(this, TAG);
        }
    }

    private void saveLastUpdateTime() {
        try {
            // Reads this app's own package record; if the lookup fails, the stored update time
            // stays unchanged.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long lastUpdatedTime = packageInfo.lastUpdateTime;
            VerizonSettings.getInstance(this).setLastUpdateTime(lastUpdatedTime);
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.isLoggable(TAG, 3)) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }
}
