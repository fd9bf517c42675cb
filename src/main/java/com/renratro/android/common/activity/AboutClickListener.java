/*
 * Click handler for the about screen. It builds a VIEW intent from the URL that AppStrings returns
 * for the activity, and the system picks the app that opens it.
 */
package com.renratro.android.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.renratro.android.common.util.AppStrings;

/**
 * The about screen's button opens the program's web site.
 */
final class AboutClickListener implements View.OnClickListener
{
    private final AboutActivity activity;

    AboutClickListener(AboutActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppStrings.getUrl(activity))));
    }
}
