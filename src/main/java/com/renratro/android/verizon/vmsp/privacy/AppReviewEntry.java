package com.renratro.android.verizon.vmsp.privacy;

import com.renratro.android.verizon.vmsp.adapter.CheckedItem;
import com.renratro.android.verizon.vmsp.appdata.AppReviewItem;

/**
 * A row of the review list: the rated app and whether it is checked.
 */
public class AppReviewEntry extends CheckedItem<AppReviewItem>
{
    public AppReviewEntry(AppReviewItem item, boolean checked)
    {
        super(item, checked);
    }

    public AppReviewItem getItem()
    {
        return getValue();
    }
}
