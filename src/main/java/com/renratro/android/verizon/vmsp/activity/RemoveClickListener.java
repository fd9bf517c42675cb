package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Asks the system to uninstall the app of the privacy details (request 0: the details close once
 * it is gone).
 */
class RemoveClickListener implements View.OnClickListener
{
    private final AppPrivacyDetailsActivity activity;

    RemoveClickListener(AppPrivacyDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.startActivityForResult(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.appId)), 0);
    }
}
