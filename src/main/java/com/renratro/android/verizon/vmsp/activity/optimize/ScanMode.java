package com.renratro.android.verizon.vmsp.activity.optimize;

import com.renratro.android.mts.apps.AppComparator;
import com.renratro.android.verizon.vms.R;

/**
 * A page of the scan results: the apps ordered by what they use most of the finding.
 */
enum ScanMode
{
    BATTERY(AppComparator.BY_BATTERY, R.string.results_tab_battery),
    SPEED(AppComparator.BY_MEMORY, R.string.results_tab_speed),
    STORAGE(AppComparator.BY_STORAGE, R.string.results_tab_storage);

    final AppComparator comparator;
    final int title;

    ScanMode(AppComparator comparator, int title)
    {
        this.comparator = comparator;
        this.title = title;
    }
}
