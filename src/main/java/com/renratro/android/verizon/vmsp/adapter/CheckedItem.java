package com.renratro.android.verizon.vmsp.adapter;

/**
 * An item of a list with check boxes and whether it is checked.
 */
public class CheckedItem<T>
{
    private final T value;
    private boolean checked;

    public CheckedItem(T value, boolean checked)
    {
        this.value = value;
        this.checked = checked;
    }

    protected T getValue()
    {
        return value;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }
}
