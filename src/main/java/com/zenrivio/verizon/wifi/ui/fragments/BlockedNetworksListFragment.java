/*
 * Sets up the shared saved-network list screen to load the black-listed networks and to show the
 * blocked-networks icon, title and subtitle.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.content.Context;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.wifi.ui.SavedNetworksTask;
import com.quavevex.suite.R;

/**
 * Screen where the user can see the list of blocked networks.
 */
public class BlockedNetworksListFragment extends AbstractSavedNetworkListFragment {

    private static final String logTag10
            = BlockedNetworksListFragment.class.getSimpleName();

    @Override
    protected void onInitializeAttributes(Context context) {
        // The parent's setup runs first, so these four assignments come after anything it does.
        // The debug line records which list operation was chosen.
        super.onInitializeAttributes(context);
        listOperation
                = SavedNetworksTask.SavedNetworkListOperation.LOAD_BLACK_LISTED_NETWORKS_LIST;
        listIconRes = R.drawable.blocked_networks_icon;
        titleRes = R.string.blocked_networks;
        subTitleRes = R.string.blocked_networks_sub_title;
        Logger.debug(logTag10, "Saved Network List Type: " + listOperation);
    }
}
