package com.zenrivio.verizon.wifi.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.verizon.wifi.ui.SavedNetworksCounter;
import com.zenrivio.wifi.WifiNetworkDatabase;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.quavevex.suite.R;

/**
 * Base for the saved-networks screens. Listens to the network database and the Wi-Fi config from
 * onCreate until onDestroy.
 */
public abstract class AbstractSavedNetworksFeatureFragment extends FeatureFragment
    implements ConfigFile.Listener, WifiNetworkDatabase.SavedListObserver {

    private static final String logTag = AbstractSavedNetworksFeatureFragment.class.getSimpleName();

    protected View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracer.debug(logTag, "Inside onCreate, adding " + this + " to SavedListObserver");
        // Added here and removed in onDestroy. The pair must stay matched or the fragment stays
        // registered after it is destroyed.
        WifiNetworkDatabase.getInstance(getActivity()).addObserver(this);
        // The application context is used for the config listener, and the same one in onDestroy.
        ConfigFile config = (ConfigFile) WifiConfigProvider.getInstance(getContext().getApplicationContext());
        config.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    protected abstract void reloadData();

    /**
     * Notifies the current fragment that the Wi-Fi network list data change
     */
    @Override
    public void onSavedNetworksChanged() {
        // Any change to the saved lists triggers the subclass reload.
        reloadData();
    }

    /**
     * @return true if the whitelist has at least one network, false otherwise
     */
    protected boolean hasSavedNetworks() {
        return (getWhitelistCount() > 0);
    }

    /**
     * @return number of network in whitelist
     */
    protected int getWhitelistCount() {
        // Each count builds a new counter and queries again; nothing is cached.
        return new SavedNetworksCounter(getActivity()).getWhitelistCount();
    }

    /**
     * @return number of network in blacklist
     */
    protected int getBlacklistCount() {
        return new SavedNetworksCounter(getActivity()).getBlacklistCount();
    }

    /**
     * @return number of network in saved networks list
     */
    protected int getSavedCount() {
        return new SavedNetworksCounter(getActivity()).getSavedCount();
    }

    /**
     * Return result based on if feature is licensed and if user turn on feature
     *
     * @return True if feature is licensed and user turn it on. False otherwise
     */
    protected boolean isWifiProtectionEnabled() {
        final Context applicationContext = getContext().getApplicationContext();

        boolean licensed = new LicenseManager(applicationContext).isFeatureEnabled(getString(R.string.feature_wifi_protection));
        // Protection counts as on only when the feature is licensed and the "WiFiprotection"
        // setting is true. A missing setting reads as false.
        boolean enabled = WifiConfigProvider.getInstance(applicationContext).getBoolean("WiFiprotection", false);

        final boolean result = licensed && enabled;

        return (result || MSSComponentConfig.EWiFiProtection.isEnabled(applicationContext)) ? result : false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Tracer.debug(logTag, "Inside onDestroy, removing " + this + " from SavedListObserver");
        // Removes both listeners added in onCreate.
        WifiNetworkDatabase.getInstance(getActivity()).removeObserver(this);
        ConfigFile config = (ConfigFile) WifiConfigProvider.getInstance(getContext().getApplicationContext());
        config.removeListener(this);
    }

    @Override
    public void onStorageChanged(final ConfigFile file, final String key) {
    }
}
