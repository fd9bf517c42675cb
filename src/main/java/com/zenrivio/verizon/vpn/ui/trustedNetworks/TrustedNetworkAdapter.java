/*
 * Lists the trusted networks in a RecyclerView, one inflated row per ScannedWiFi with its name and
 * a remove control. The list is read where it lies, and a remove tap goes to the
 * TrustedNetworkSelectionListener's onSwipeDelete, the same path a swipe takes, so the listener
 * owns the deletion and the list update.
 */
package com.zenrivio.verizon.vpn.ui.trustedNetworks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.verizon.vpn.R;
import com.zenrivio.verizon.vpn.storageManager.helper.ScannedWiFi;
import com.zenrivio.verizon.vpn.ui.trustedNetworks.listeners.TrustedNetworkSelectionListener;

import java.util.List;

/**
 * Rows of the trusted networks; a row's remove icon asks the listener to delete it, as a swipe does.
 */
public class TrustedNetworkAdapter extends RecyclerView.Adapter<TrustedNetworkAdapter.ViewHolder> {
    private final Context context;
    /**
     * Held as given, not copied, so the caller's changes to this list show only after the matching
     * notify call on the adapter.
     */
    private final List<ScannedWiFi> networks;
    private final TrustedNetworkSelectionListener listener;

    public TrustedNetworkAdapter(Context context, List<ScannedWiFi> networks, TrustedNetworkSelectionListener listener) {
        this.context = context;
        this.networks = networks;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the RecyclerView can attach the row
        // itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.trusted_network_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ScannedWiFi wiFi = networks.get(position);
        // The display name wins when set; only a null one falls back to the SSID, so an empty
        // display name shows an empty row.
        holder.name.setText(wiFi.getDisplayName() != null ? wiFi.getDisplayName() : wiFi.getSsid());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time, so rows shifted by earlier
                // removals still report their current index; during a pending layout RecyclerView
                // can return NO_POSITION (-1), which is passed on as is.
                listener.onSwipeDelete(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    /**
     * Looks up both views once per created row, so rebinding a recycled row only sets text and the
     * click listener.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View remove;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.trustedNetworkName);
            remove = view.findViewById(R.id.trustedNetworkRemove);
        }
    }
}
