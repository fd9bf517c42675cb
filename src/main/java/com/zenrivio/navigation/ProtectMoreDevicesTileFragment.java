/*
 * Describes a navigation feature tile with a fixed title and icon and no tip icon, category, URI
 * or empty view. Its tap target is picked from the current license type.
 */
package com.zenrivio.navigation;

import android.content.Context;

import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseManager;
import com.ixsarix.utils.QuaveVexIntents;

public class ProtectMoreDevicesTileFragment extends TileFeatureFragment {

    @Override
    public CharSequence getTileTitle(Context context){
        return getString(R.string.protect_devices);
    }

    @Override
    public int getTileIcon(Context context){
        return R.drawable.protect_more_devices_main;
    }

    @Override
    public int getTileTipIcon(Context context){
        // 0 is never a valid Android resource id, so no tip icon resource is referenced.
        return 0;
    }

    @Override
    public String getTargetIntent(Context context){
        // The license type is reread on each call. Types 1, 3 and 4 share one action string, 2
        // maps to the post-registration intent's string, and any other value returns null.
        LicenseManager mgr = new LicenseManager(context);
        int result = mgr.getLicenseType();
        switch (result) {
            case 1:
            case 3:
                return "com.alvavo.cdc.show_cdc";
            case 2:
                return QuaveVexIntents.POST_REGISTRATION_ACTIVITY.toString();
            case 4:
                return "com.alvavo.cdc.show_cdc";
        }
        return null;
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    @Override
    public String getFeatureUri(Context context){
        return null;
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }
}
