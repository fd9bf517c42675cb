/*
 * Binds a list of NetworkLogEntry objects to RecyclerView rows, inflating network_log_item and
 * filling a name and a detail line. The list is kept as given, not copied, so changes to it appear
 * only after the owner notifies the adapter.
 */
package com.zenrivio.verizon.vpn.ui.networkProtected;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.storageManager.helper.NetworkLogEntry;
import com.zenrivio.verizon.vpn.utils.LocationUtils;

import java.util.List;

/**
 * One row per network joined: its name, when, and whether it was protected.
 */
class NetworkLogsAdapter extends RecyclerView.Adapter<NetworkLogsAdapter.Holder> {
    private final Context context;
    private final List<NetworkLogEntry> entries;

    NetworkLogsAdapter(Context context, List<NetworkLogEntry> entries) {
        this.context = context;
        this.entries = entries;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView detail;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.network_log_name);
            detail = view.findViewById(R.id.network_log_detail);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent for layout parameters but without attaching, because
        // RecyclerView adds the view itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.network_log_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        NetworkLogEntry entry = entries.get(position);
        holder.name.setText(entry.getSsid());
        // Joins the formatted time and the protected or not-protected string with a middle dot;
        // the pattern hh:mm aa is handed to LocationUtils.formatTime.
        holder.detail.setText(LocationUtils.formatTime(entry.getTimestamp(), "hh:mm aa") + " · "
                + context.getString(entry.isProtected() ? R.string.vpn_protected : R.string.vpn_not_protected));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }
}
