/*
 * A menu fragment that takes its item's id and order from one integer resource and shows the item
 * only when three checks pass: the user_registered preference, the one-click download config flag
 * and a supported license type.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.fragments.OneClickDownloadMenuFragment;
import com.quavevex.suite.R;

public class VZWOneClickDownloadMenuFragment extends OneClickDownloadMenuFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        Resources resources = context.getResources();
        // The same resource value becomes both the menu id and the menu order.
        menuOrder = menuId = resources.getInteger(R.integer.menu_protect_more_device);
    }

    @Override
    protected void updateMenuVisibility() {

        if (menuItem != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                boolean isRegistered = PreferenceReader.getBoolean(activity, "user_registered");
                boolean hasConfig = ConfigManager.getInstance(
                        activity)
                        .getBoolConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED);
                // Hidden when any of the three checks fails; when menuItem or the activity is
                // null, visibility is left unchanged.
                menuItem.setVisible(isRegistered && hasConfig && isDownloadSupported());
            }
        }
    }

    /**
     * 1-click download is offered only for license types 1, 3 and 4.
     */
    private boolean isDownloadSupported() {
        int licenseType = ConfigManager.getInstance(getActivity()
                        .getApplicationContext())
                .getLicenseTypeSafe();
        // The value from getLicenseTypeSafe is compared directly, so any other number, for example
        // 2, returns false.
        boolean isDownloadSupported = licenseType == 1 ||
                licenseType == 3 ||
                licenseType == 4;
        return isDownloadSupported;
    }
}
