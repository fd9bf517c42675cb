package com.renratro.android.verizon.vmsp.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a list whose items are checked with check boxes; each change of the checks is told
 * to the subclass.
 */
public abstract class CheckListAdapter<T extends CheckedItem<?>> extends BaseAdapter
{
    protected final Context context;
    protected List<T> items = new ArrayList<T>();

    protected CheckListAdapter(Context context, List<T> items)
    {
        this.context = context;
        setItems(items);
    }

    public void setItems(List<T> items)
    {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void setAllChecked(boolean checked)
    {
        for (T item : items)
        {
            item.setChecked(checked);
        }
        onChecksChanged();
    }

    /** Told when the checked items changed. */
    protected abstract void onChecksChanged();

    /** Shows the item's check in the box; a check changed there is kept and told. */
    protected void bindCheck(CheckBox check, final T item)
    {
        check.setOnCheckedChangeListener(null);
        check.setChecked(item.isChecked());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                item.setChecked(isChecked);
                onChecksChanged();
            }
        });
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public T getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
}
