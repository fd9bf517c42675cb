/*
 * Shows the allowed networks list by setting its load operation, icon and title, all equal to the
 * base defaults; the subtitle keeps the base default too.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.content.Context;

import com.zenrivio.debug.Tracer;
import com.zenrivio.verizon.wifi.ui.SavedNetworksTask;
import com.quavevex.suite.R;

public class AllowedNetworkListFragment extends AbstractSavedNetworkListFragment {

    private static final String logTag = AllowedNetworkListFragment.class.getSimpleName();

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);
        listOperation = SavedNetworksTask.SavedNetworkListOperation.LOAD_WHITE_LISTED_NETWORKS_LIST;
        listIconRes = R.drawable.allowed_networks_icon;
        titleRes = R.string.allowed_networks;

        Tracer.debug(logTag, "Saved Network List Type: " + listOperation);
    }
}
