/*
 * Styles the action bar with ActionBarStyler on create and re-sets its current title on each
 * resume, for activities without tabs.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import android.os.Bundle;

public abstract class NoTabActionBarActivity extends AbstractActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarStyler(getActionBar());
    }

    @Override
    protected void onResume() {
        super.onResume();

        getActionBar().setTitle(getActionBar().getTitle());
    }
}
