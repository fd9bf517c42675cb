/*
 * Starts ThreatDetailsActivity for a result, passing the tapped row's position as the
 * selected_index extra; its outcome returns to the list's onActivityResult with request code 0.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * A threat tapped opens its details.
 */
class ItemClickListener implements AdapterView.OnItemClickListener
{
    private final ThreatRemediationListActivity activity;

    ItemClickListener(ThreatRemediationListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        activity.startActivityForResult(new Intent(activity, ThreatDetailsActivity.class)
                .putExtra("com.renratro.android.verizon.vmsp.threat.selected_index", position), 0);
    }
}
