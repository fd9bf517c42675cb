package com.quavevex.suite.fragments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavevex.suite.scan.ThreatInfo;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppIconLoader;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.mms.resources.R;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.utils.AppDataItem;
import com.zenrivio.utils.IssuesOperations;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.wifi.data.WifiRiskItem;
import com.zenrivio.wifi.util.WifiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The open issues' list: a row for each risky app, threat and risky Wi-Fi network, with the
 * actions that fit the row's kind. The remove-all button shows while the list has rows.
 */
public class IssuesAdapter extends RecyclerView.Adapter<IssuesAdapter.IssueViewHolder> {

    /** Hears the action the user picked on a row. */
    public interface IssueActionListener {
        void onIssueAction(AppDataItem item, IssueViewHolder viewHolder, IssuesOperations action);
    }

    /** Set while every row is being handled by the remove-all button. */
    public boolean removingAll = false;
    private final Activity activity;
    private final Button removeAllButton;
    private List<AppDataItem> items = new ArrayList<AppDataItem>();
    private IssueActionListener listener;

    public IssuesAdapter(Activity activity, Button removeAllButton) {
        this.activity = activity;
        this.removeAllButton = removeAllButton;
    }

    public void setIssueActionListener(IssueActionListener listener) {
        this.listener = listener;
    }

    /** The rows are the given list itself: a row removed here leaves that list too. */
    public void setItems(List<AppDataItem> items) {
        this.items = items;
    }

    public List<AppDataItem> getItems() {
        return items;
    }

    public int getIssueCount() {
        return items.size();
    }

    public void removeItem(AppDataItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
        refresh();
    }

    /** Redraws the rows; the remove-all button shows while there is a row. */
    public void refresh() {
        notifyDataSetChanged();
        if (removeAllButton != null) {
            removeAllButton.setVisibility(getIssueCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return getIssueCount();
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.task_issue_item, parent, false);
        return new IssueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, int position) {
        AppDataItem item = items.get(position);
        holder.item = item;
        holder.hideActions();
        if (item instanceof AppData) {
            AppData app = (AppData) item;
            AppIconLoader.loadIcon(activity, holder.icon, app.pkgName);
            holder.title.setText(app.appName != null ? app.appName : app.pkgName);
            holder.summary.setText(R.string.task_issue_app_summary);
            holder.trustAction.setVisibility(View.VISIBLE);
            holder.uninstallAction.setVisibility(View.VISIBLE);
        } else if (item instanceof ThreatInfo) {
            ThreatInfo info = (ThreatInfo) item;
            holder.icon.setImageDrawable(ThreatUtils.getThreatIcon(activity, info.threat));
            holder.title.setText(info.threat.getDisplayName());
            holder.summary.setText(ThreatUtils.getThreatName(info.threat));
            holder.removeAction.setVisibility(View.VISIBLE);
            holder.keepAction.setVisibility(View.VISIBLE);
            if (ContentType.FILE.getTypeString().equals(info.threat.getContentType())) {
                holder.ignoreAction.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof WifiRiskItem) {
            WifiRiskItem risk = (WifiRiskItem) item;
            boolean open = risk.getRiskType() == WifiRisk.RiskType.OpenWifi;
            holder.icon.setImageResource(open ? R.drawable.saved_wifi_orange_exclamation : R.drawable.saved_wifi_red_exclamation);
            holder.title.setText(WifiUtils.buildDescription(risk.getSsid()));
            holder.summary.setText(open ? R.string.wifi_threat_type_open
                    : risk.getRiskType() == WifiRisk.RiskType.WepWifi ? R.string.wifi_threat_type_wep : R.string.wifi_threat_type_attack);
            holder.disconnectAction.setVisibility(View.VISIBLE);
            holder.wifiTrustAction.setVisibility(View.VISIBLE);
        }
    }

    /** A row: the item's icon, name and what is wrong with it, and its action buttons. */
    public class IssueViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView summary;
        public final View trustAction;
        public final View uninstallAction;
        public final View removeAction;
        public final View ignoreAction;
        public final View keepAction;
        public final View disconnectAction;
        final View wifiTrustAction;
        AppDataItem item;

        IssueViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.issue_icon);
            title = view.findViewById(R.id.issue_title);
            summary = view.findViewById(R.id.issue_summary);
            trustAction = bind(view, R.id.issue_trust, IssuesOperations.Trust);
            uninstallAction = bind(view, R.id.issue_uninstall, IssuesOperations.UnInstall);
            removeAction = bind(view, R.id.issue_remove, IssuesOperations.Remove);
            ignoreAction = bind(view, R.id.issue_ignore, IssuesOperations.Ignore);
            keepAction = bind(view, R.id.issue_keep, IssuesOperations.Keep);
            disconnectAction = bind(view, R.id.issue_disconnect, IssuesOperations.Disconnect);
            wifiTrustAction = bind(view, R.id.issue_trust_wifi, IssuesOperations.ITrustWiFi);
        }

        private View bind(View row, int id, final IssuesOperations action) {
            View button = row.findViewById(id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && item != null) {
                        listener.onIssueAction(item, IssueViewHolder.this, action);
                    }
                }
            });
            return button;
        }

        void hideActions() {
            trustAction.setVisibility(View.GONE);
            uninstallAction.setVisibility(View.GONE);
            removeAction.setVisibility(View.GONE);
            ignoreAction.setVisibility(View.GONE);
            keepAction.setVisibility(View.GONE);
            disconnectAction.setVisibility(View.GONE);
            wifiTrustAction.setVisibility(View.GONE);
        }
    }
}
