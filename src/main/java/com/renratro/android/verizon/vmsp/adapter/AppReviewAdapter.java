package com.renratro.android.verizon.vmsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.helper.RiskDisplayHelper;
import com.renratro.android.verizon.vmsp.privacy.AppReviewEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the app review list: a check box, the app's name and its risk; a row tapped or a
 * check changed is told to the item listener.
 */
public class AppReviewAdapter extends CheckListAdapter<AppReviewEntry>
{
    /** Told when a row is tapped and when the checked apps changed. */
    public interface ItemListener
    {
        void onItemClick(AppReviewEntry entry);

        void onCheckChanged();
    }

    private ItemListener itemListener;

    public AppReviewAdapter(Context context, List<AppReviewEntry> items)
    {
        super(context, items);
    }

    public void setItemListener(ItemListener itemListener)
    {
        this.itemListener = itemListener;
    }

    /** The packages of the checked rows. */
    public List<String> getCheckedPackages()
    {
        List<String> packages = new ArrayList<String>();
        for (AppReviewEntry entry : items)
        {
            if (entry.isChecked())
            {
                packages.add(entry.getItem().getPackageName());
            }
        }
        return packages;
    }

    @Override
    protected void onChecksChanged()
    {
        if (itemListener != null)
        {
            itemListener.onCheckChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.appreview_list_item, parent, false);
        final AppReviewEntry entry = items.get(position);
        ((TextView) row.findViewById(R.id.appreview_app_name)).setText(entry.getItem().getAppName(context));
        ((TextView) row.findViewById(R.id.appreview_app_risk)).setText(
                RiskDisplayHelper.getRiskText(entry.getItem().getReputation(), context));
        bindCheck((CheckBox) row.findViewById(R.id.appreview_app_check), entry);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemListener != null)
                {
                    itemListener.onItemClick(entry);
                }
            }
        });
        return row;
    }
}
