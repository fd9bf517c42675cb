/*
 * Runs the inherited dynamic-branding upgrade only when the wireline flow is configured; otherwise
 * it reports itself finished at once without doing the upgrade.
 */
package com.zenrivio.fragments;

import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.fragments.DynamicBrandingUpgradeTaskFragment;

public class VZWDynamicBrandingUpgradeTaskFragment extends DynamicBrandingUpgradeTaskFragment {
    @Override
    public void execute() {
        if (ConfigManager.getInstance(getActivity()).isWirelineFlow()) {
            super.execute();
        } else {
            notifyFinished();
        }

    }
}
