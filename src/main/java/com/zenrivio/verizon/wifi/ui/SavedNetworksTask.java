/*
 * Runs one of three saved-network list operations off the main thread. It can load whitelisted or
 * blacklisted entries from WifiNetworkDatabase into the caller's list, or delete the entries the
 * user checked. The first argument to execute picks the operation: doInBackground stores it and
 * dispatches it. On the main thread, onPostExecute moves loaded items into the shared list and
 * notifies the fragment, but only for loads. Deletion removes entries from both the per-network
 * policy store and the database, and leaves the list and fragment untouched.
 */
package com.zenrivio.verizon.wifi.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.wifi.ui.fragments.AbstractSavedNetworkListFragment;
import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.WifiNetworkEntry;
import com.zenrivio.wifi.policy.WifiNetworkPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that handles list-related operations on Saved Networks list fragment
 */
public class SavedNetworksTask extends AsyncTask<SavedNetworksTask.SavedNetworkListOperation, Void, Void> {

    private static final String logTag = SavedNetworksTask.class.getSimpleName();

    public static enum SavedNetworkListOperation {
        LOAD_BLACK_LISTED_NETWORKS_LIST,
        LOAD_WHITE_LISTED_NETWORKS_LIST,
        DELETE_SELECTED_NETWORKS
    }

    /**
     * Set in doInBackground from the first execute argument and read again in onPostExecute to
     * choose the main-thread step.
     */
    private SavedNetworkListOperation operation;
    private AbstractSavedNetworkListFragment fragment;
    /**
     * This is the caller's list, which the adapter shows: a load builds its items in loaded on the
     * background thread and puts them into it on the main thread, then tells the fragment.
     */
    private List<NetworkListItem> networks;
    private final List<NetworkListItem> loaded = new ArrayList<NetworkListItem>();
    private Context context;
    /**
     * Set to 1 or 2 by dispatchOperation and compared with each entry's listType. It stays 0 for
     * deletes, which never read it.
     */
    private int listType;

    public SavedNetworksTask(Context context, List<NetworkListItem> networks, AbstractSavedNetworkListFragment fragment) {
        // Only the application context is kept, because the work reads the database after the
        // calling screen may be gone.
        this.context = context.getApplicationContext();
        this.networks = networks;
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(SavedNetworkListOperation... params) {
        // Any arguments after the first are ignored.
        if (params != null && params.length > 0) {
            this.operation = params[0];
            dispatchOperation();
        }

        return null;
    }

    private void dispatchOperation() {
        switch (this.operation) {
            case LOAD_WHITE_LISTED_NETWORKS_LIST:
                // 2 marks a whitelisted network
                this.listType = 2;
                loadNetworks();
                break;
            case LOAD_BLACK_LISTED_NETWORKS_LIST:
                // 1 marks a blacklisted network
                this.listType = 1;
                loadNetworks();
                break;
            case DELETE_SELECTED_NETWORKS:
                deleteSelectedNetworks();
                break;
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        switch (this.operation) {
            case LOAD_BLACK_LISTED_NETWORKS_LIST:
            case LOAD_WHITE_LISTED_NETWORKS_LIST:
                // The copy happens only if the caller supplied a list, but the fragment is
                // notified either way. DELETE_SELECTED_NETWORKS has no case here, so a delete
                // neither refreshes the list nor calls onListUpdated.
                if (networks != null) {
                    networks.clear();
                    networks.addAll(loaded);
                }
                if (this.fragment != null) {
                    this.fragment.onListUpdated();
                }
                break;
        }
    }

    private void loadNetworks() {
        // With a null caller list nothing is loaded. This matches onPostExecute, which then has no
        // list to fill.
        if (networks != null) {
            // If the database returns null or no entries, the list ends up empty.
            List<WifiNetworkEntry> netlist = WifiNetworkDatabase.getInstance(context).getAllNetworks();
            if (netlist != null && netlist.size() > 0) {
                for (WifiNetworkEntry entry : netlist) {
                    addMatchingNetwork(entry);
                }
            }
        }
    }

    private void addMatchingNetwork(WifiNetworkEntry entry) {
        if (entry != null) {
            // For example, a whitelist load has listType 2, so an entry stored with listType 1 is
            // skipped. Null entries are skipped as well.
            if (entry.listType == this.listType) {
                NetworkListItem item = new NetworkListItem(entry, false);
                loaded.add(item);
            }
        }
    }

    private void deleteSelectedNetworks() {
        List<WifiNetworkEntry> delList = collectSelectedNetworks();
        // An empty selection touches neither store.
        if (delList != null && delList.size() > 0) {
            // The policy store is cleared entry by entry first, and then the database removes the
            // whole list in one call.
            deleteFromOldDatabase(delList);
            deleteFromNewDatabase(delList);
        }
    }

    /**
     * Deletes the given networks from the old database as well.
     */
    private void deleteFromOldDatabase(List<WifiNetworkEntry> delList) {
        Logger.debug(logTag, "Deleting networks from old database");
        for(WifiNetworkEntry entry : delList) {
            deleteFromOldDatabaseEntry(entry);
        }
    }

    private void deleteFromOldDatabaseEntry(WifiNetworkEntry uiEntry) {
        if (uiEntry != null) {
            // Only listType 1 counts as blacklisted. Any other value, such as 2, goes to
            // deleteWhitelistEntry.
            boolean isBlackListed = uiEntry.listType == 1;
            // A policy object is built per entry from its ssid and bssid. It is used only to
            // remove that network's rule.
            WifiNetworkPolicy policyBuilder = new WifiNetworkPolicy(context, uiEntry.ssid, uiEntry.bssid);
            if (isBlackListed) {
                policyBuilder.deleteBlacklistEntry();
            } else {
                policyBuilder.deleteWhitelistEntry();
            }
        }
    }

    private void deleteFromNewDatabase(List<WifiNetworkEntry> delList) {
        Logger.debug(logTag, "Deleting networks from new database");
        WifiNetworkDatabase.getInstance(context).deleteNetworks(delList);
    }

    private List<WifiNetworkEntry> collectSelectedNetworks() {
        List<WifiNetworkEntry> delList = new ArrayList<WifiNetworkEntry>();
        // This reads the caller's list and each item's checked flag on the background thread.
        // Checked items whose entry is null are left out.
        if (networks != null && networks.size() > 0) {
            for (NetworkListItem item : networks) {
                if (item.isChecked()) {
                    WifiNetworkEntry entry = item.getEntry();
                    if (entry != null) {
                        delList.add(entry);
                    }
                }
            }
        }
        return delList;
    }
}
