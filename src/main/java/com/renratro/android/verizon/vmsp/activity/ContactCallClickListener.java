package com.renratro.android.verizon.vmsp.activity;

import android.view.View;

/**
 * The notification page's "call support" button: places the support call.
 */
class ContactCallClickListener implements View.OnClickListener
{
    private final NotificationWebViewActivity activity;

    ContactCallClickListener(NotificationWebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.refreshAccountState();
    }
}
