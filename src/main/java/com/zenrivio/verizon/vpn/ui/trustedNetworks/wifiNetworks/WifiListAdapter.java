/*
 * Shows scanned Wi-Fi networks in an ArrayAdapter's built-in one-line row, putting each network's
 * SSID where the default row would show the item's toString.
 */
package com.zenrivio.verizon.vpn.ui.trustedNetworks.wifiNetworks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;

import java.util.List;

/**
 * The scanned networks, one SSID a row.
 */
public class WifiListAdapter extends ArrayAdapter<ScannedWiFi> {

    public WifiListAdapter(Context context, List<ScannedWiFi> networks) {
        super(context, android.R.layout.simple_list_item_1, networks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class reuses convertView or inflates simple_list_item_1, whose root is a
        // TextView, which is why the cast holds; its default text is then replaced by the SSID.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getSsid());
        return view;
    }
}
