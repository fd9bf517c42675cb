package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Asks the system to uninstall each checked app of the review list.
 */
class RemoveAppClickListener implements View.OnClickListener
{
    private final AppReviewListActivity activity;

    RemoveAppClickListener(AppReviewListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        for (String pkg : activity.adapter.getCheckedPackages())
        {
            activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)));
        }
    }
}
