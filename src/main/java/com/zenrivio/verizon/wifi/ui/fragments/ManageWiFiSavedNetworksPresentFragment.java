/*
 * Supplies the card used when saved networks exist: it is visible only while hasSavedNetworks() is
 * true, and its summary comes from SavedNetworksHelper.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.view.View;

import com.zenrivio.utils.SavedNetworksHelper;

/**
 * Card shown when there are saved WiFi networks in the list.
 */
public class ManageWiFiSavedNetworksPresentFragment extends AbstractManageWiFiFragment {

    @Override
    protected String getSecondarySummary() {
        return SavedNetworksHelper.getInstance(getActivity()).getSavedNetworksSummary();
    }

    @Override
    protected int getTabVisibility() {
        return hasSavedNetworks() ? View.VISIBLE : View.GONE;
    }

    @Override
    public boolean takeAction() {
        if (isWifiProtectionEnabled()) {
            // The base class handles the tap only when protection is enabled; otherwise the tap is
            // consumed with no action.
            return super.takeAction();
        }
        return true;
    }

}
