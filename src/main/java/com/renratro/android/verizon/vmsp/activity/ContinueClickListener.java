package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.view.View;

/**
 * The permission-denied screen's continue: the splash goes on to the permission guide (result 300).
 */
final class ContinueClickListener implements View.OnClickListener
{
    private final Activity activity;

    ContinueClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.setResult(300);
        activity.finish();
    }
}
