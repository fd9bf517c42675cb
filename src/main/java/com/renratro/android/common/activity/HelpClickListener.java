/*
 * Click handler for the help list. The about item opens AboutActivity. Any other item is looked up
 * in TOPICS, and its index goes as an int extra to the activity's help details class.
 */
package com.renratro.android.common.activity;

import android.content.Intent;
import android.view.View;

import com.renratro.android.common.ResourceIds;

/**
 * Opens the help topic of the tapped item (or the about screen).
 */
final class HelpClickListener implements View.OnClickListener
{
    /**
     * Order matters here, because a view's position in this array is the topic number sent. For
     * example, help_sync sends 2 and help_website sends 6.
     */
    private static final int[] TOPICS = {ResourceIds.Id.help_app_overview, ResourceIds.Id.help_security, ResourceIds.Id.help_sync,
            ResourceIds.Id.help_location, ResourceIds.Id.help_app_assist, ResourceIds.Id.help_support, ResourceIds.Id.help_website};
    private final HelpActivity activity;

    HelpClickListener(HelpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == ResourceIds.Id.help_about)
        {
            activity.startActivity(new Intent(activity, AboutActivity.class));
            return;
        }
        // A view id that is not in TOPICS starts nothing.
        for (int topic = 0; topic < TOPICS.length; topic++)
        {
            if (TOPICS[topic] == view.getId())
            {
                activity.startActivity(new Intent(activity, activity.getHelpDetailsActivityClass())
                        .putExtra("com.renratro.walmart.help.details.extra", topic));
            }
        }
    }
}
