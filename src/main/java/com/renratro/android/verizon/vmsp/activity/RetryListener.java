package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.view.View;

import com.renratro.android.app.util.ActionCounter;

/**
 * The error screen's retry: a failed property exchange runs again; any other error starts the
 * program again from its launcher.
 */
final class RetryListener implements View.OnClickListener
{
    private final ErrorActivity activity;

    RetryListener(ErrorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (activity.propertyExchangeErrorCode != null)
        {
            ActionCounter.performPropertyExchange(activity);
        }
        else
        {
            Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (launcher != null)
            {
                activity.startActivity(launcher);
            }
        }
        activity.finish();
    }
}
