/*
 * Finishes the activity without setting a result, so a screen that started it for a result gets
 * RESULT_CANCELED.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.view.View;

/**
 * Closes the screen.
 */
final class OkClickListener implements View.OnClickListener
{
    private final Activity activity;

    OkClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.finish();
    }
}
