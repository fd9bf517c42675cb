package com.renratro.android.verizon.vmsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.remediation.ThreatItem;
import com.renratro.android.verizon.vmsp.threat.ThreatUtil;

import java.util.List;

/**
 * The rows of the threat list: a check box and the infected object's name; a check changed is
 * told to the update listener.
 */
public class ThreatListAdapter extends CheckListAdapter<ThreatItem>
{
    /** Told when the checked threats changed. */
    public interface UpdateListener
    {
        void onUpdate();
    }

    private UpdateListener updateListener;

    public ThreatListAdapter(Context context, List<ThreatItem> items)
    {
        super(context, items);
    }

    public void setUpdateListener(UpdateListener updateListener)
    {
        this.updateListener = updateListener;
    }

    @Override
    protected void onChecksChanged()
    {
        if (updateListener != null)
        {
            updateListener.onUpdate();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.legacy2_threat_list_item, parent, false);
        ThreatItem item = items.get(position);
        ((TextView) row.findViewById(R.id.threat_name)).setText(ThreatUtil.getThreatName(item.getThreat()));
        bindCheck((CheckBox) row.findViewById(R.id.threat_check), item);
        return row;
    }
}
