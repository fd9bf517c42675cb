/*
 * Backs a ListView of saved networks with NetworkListItem rows, each showing the network's
 * description and its checked flag. The list is read as given, so changes to it need
 * notifyDataSetChanged.
 */
package com.zenrivio.verizon.wifi.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavevex.suite.R;
import com.zenrivio.wifi.util.WifiUtils;

import java.util.List;

/**
 * Shows the allowed or blocked networks, one row each with its name and check box.
 */
public class NetworkListAdapter extends BaseAdapter {
    private final Context context;
    private final List<NetworkListItem> items;

    public NetworkListAdapter(Context context, List<NetworkListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; otherwise wifi_saved_list_item is inflated without attaching
        // it to the parent.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.wifi_saved_list_item, parent, false);
        // Both the title and the check box are set on every call, so a recycled row never shows
        // the previous item's state.
        NetworkListItem item = items.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(WifiUtils.buildDescription(item.getEntry().ssid));
        ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(item.isChecked());
        return view;
    }
}
