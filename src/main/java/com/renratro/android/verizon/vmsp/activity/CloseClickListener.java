/*
 * Sets result code 301 before finishing, so the screen that started this one receives 301 in
 * onActivityResult; ContinueClickListener uses 300 the same way.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.view.View;

/**
 * The permission-denied screen's close: the splash ends too (result 301).
 */
final class CloseClickListener implements View.OnClickListener
{
    private final Activity activity;

    CloseClickListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.setResult(301);
        activity.finish();
    }
}
