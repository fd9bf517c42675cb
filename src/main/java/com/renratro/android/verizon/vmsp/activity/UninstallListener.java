/*
 * Hands each click to TwoAppsErrorActivity.uninstallOwnPackage; the listener keeps only its
 * activity reference.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

/**
 * Uninstalls the older program.
 */
final class UninstallListener implements View.OnClickListener
{
    private final TwoAppsErrorActivity activity;

    UninstallListener(TwoAppsErrorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.uninstallOwnPackage();
    }
}
