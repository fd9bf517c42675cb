/*
 * Titles a tab with the getBlacklistCount value in singular or plural wording, and enables the tab
 * only when that count is positive. On Android O (API 26) and newer, refresh() returns true, so
 * the count stays 0, the title is never set and the tab is hidden.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.os.Build;
import android.view.View;

import com.quavevex.suite.R;

/**
 * Tab that takes the user to the Blocked Networks list screen.
 * Hidden on Android O and newer.
 */
public class BlockedNetworkTabFragment extends AbstractSavedNetworksTabFragment {

    private int blockedNetworkCount = 0;

    @Override
    protected void updateContent() {
        if (!refresh()) {
            this.blockedNetworkCount = getBlacklistCount();
            int stringId;
            if (this.blockedNetworkCount == 1) {
                stringId = R.string.blocked_network_tab_title;
            } else {
                stringId = R.string.blocked_networks_tab_title;
            }

            setTitle(getString(stringId, blockedNetworkCount));
            setContentEnabled(blockedNetworkCount > 0);
        }
        setLeftIcon(false);
        setVisibility(refresh() ? View.GONE : View.VISIBLE);
    }


    @Override
    public boolean takeAction() {
        // On Android O and newer the count is never read and stays 0, so taps are consumed without
        // reaching the parent.
        if (blockedNetworkCount > 0) {
            return super.takeAction();
        }
        return true;
    }

    private boolean refresh() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
