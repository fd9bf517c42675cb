/*
 * Click handler for the help details header. The home icon calls the activity's clickHomeImage,
 * and every other view using this listener calls clickHelpImage.
 */
package com.renratro.android.common.activity;

import android.view.View;

import com.renratro.android.common.ResourceIds;

/**
 * The help topic's header icons: home and help.
 */
final class HelpDetailsClickListener implements View.OnClickListener
{
    private final HelpDetailsActivity activity;

    HelpDetailsClickListener(HelpDetailsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == ResourceIds.Id.application_header_home_imageview)
        {
            activity.clickHomeImage(view);
        }
        else
        {
            // The else branch catches every non-home view, so a new header view wired to this
            // listener lands here by default.
            activity.clickHelpImage(view);
        }
    }
}
