/*
 * Called by ThreatListAdapter on each change; it rechecks the activity's checked threats and sets
 * keep and remove together, both disabled when nothing is checked.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.adapter.ThreatListAdapter;

/**
 * Keep and remove are enabled while a threat is checked.
 */
class AdapterUpdateListener implements ThreatListAdapter.UpdateListener
{
    private final ThreatRemediationListActivity activity;

    AdapterUpdateListener(ThreatRemediationListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onUpdate()
    {
        boolean any = !activity.getCheckedThreats().isEmpty();
        View keep = activity.findViewById(R.id.keepThreat);
        View remove = activity.findViewById(R.id.removeThreat);
        keep.setEnabled(any);
        remove.setEnabled(any);
    }
}
