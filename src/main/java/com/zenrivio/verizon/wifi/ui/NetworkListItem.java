package com.zenrivio.verizon.wifi.ui;

import com.zenrivio.wifi.WifiNetworkEntry;

/**
 * A row of the allowed or blocked networks list: the network and whether it is checked.
 */
public class NetworkListItem {
    private final WifiNetworkEntry entry;
    private boolean checked;

    public NetworkListItem(WifiNetworkEntry entry, boolean checked) {
        this.entry = entry;
        this.checked = checked;
    }

    public WifiNetworkEntry getEntry() {
        return entry;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
