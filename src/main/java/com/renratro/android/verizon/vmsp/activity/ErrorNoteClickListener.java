/*
 * Builds a view intent from AppStateUtil.getSetupErrorUrl for this activity; Android picks the app
 * that shows it, and startActivity throws ActivityNotFoundException if none can.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.verizon.vmsp.common.AppStateUtil;

/**
 * Opens the support page for a failed setup in the browser.
 */
final class ErrorNoteClickListener implements View.OnClickListener
{
    private final Activity activity;

    ErrorNoteClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppStateUtil.getSetupErrorUrl(activity))));
    }
}
