/*
 * Backs the threat list: each row shows a threat's name, taken through ThreatUtil, and a check box
 * bound to the ThreatItem's checked flag. Ticking one row, or ticking or clearing all rows through
 * setAllChecked, writes the flag into the items and then calls the optional update listener, so
 * the screen can react to the new selection. The adapter keeps the list reference it is given, so
 * flags changed here are seen by whoever owns that list.
 */
package com.renratro.android.verizon.vmsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.remediation.ThreatItem;
import com.renratro.android.verizon.vmsp.threat.ThreatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the threat list: a check box and the infected object's name; a check changed is
 * told to the update listener.
 */
public class ThreatListAdapter extends BaseAdapter
{
    /** Told when the checked threats changed. */
    public interface UpdateListener
    {
        void onUpdate();
    }

    private final Context context;
    private List<ThreatItem> items = new ArrayList<ThreatItem>();
    private UpdateListener updateListener;

    public ThreatListAdapter(Context context, List<ThreatItem> items)
    {
        this.context = context;
        setItems(items);
    }

    public void setItems(List<ThreatItem> items)
    {
        // A null list is replaced by an empty one, so getCount, getView and setAllChecked never
        // see null.
        this.items = items == null ? new ArrayList<ThreatItem>() : items;
    }

    public void setUpdateListener(UpdateListener updateListener)
    {
        this.updateListener = updateListener;
    }

    public void setAllChecked(boolean checked)
    {
        for (ThreatItem item : items)
        {
            item.setChecked(checked);
        }
        // Called once after the loop rather than once per item, so a bulk change reaches the
        // listener as a single update.
        notifyUpdate();
    }

    private void notifyUpdate()
    {
        // No listener set means changes are only stored in the items.
        if (updateListener != null)
        {
            updateListener.onUpdate();
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public ThreatItem getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.legacy2_threat_list_item, parent, false);
        final ThreatItem item = items.get(position);
        ((TextView) row.findViewById(R.id.threat_name)).setText(ThreatUtil.getThreatName(item.getThreat()));
        CheckBox check = (CheckBox) row.findViewById(R.id.threat_check);
        // The old listener is removed before the state is set. A recycled row's check box still
        // carries the listener of the item it showed before, and setChecked would otherwise write
        // this item's state into that earlier item and send a spurious update.
        check.setOnCheckedChangeListener(null);
        check.setChecked(item.isChecked());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                item.setChecked(isChecked);
                notifyUpdate();
            }
        });
        return row;
    }
}
