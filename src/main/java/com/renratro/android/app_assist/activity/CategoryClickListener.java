package com.renratro.android.app_assist.activity;

import android.content.Intent;
import android.view.View;

/**
 * A tapped privacy category opens the apps list with the category's display action.
 */
public class CategoryClickListener implements View.OnClickListener
{
    private final PrivacyDefenderActivity activity;
    private final int category;

    public CategoryClickListener(PrivacyDefenderActivity activity, boolean cached, int count, int category)
    {
        this.activity = activity;
        this.category = category;
    }

    @Override
    public void onClick(View v)
    {
        Intent list = new Intent(activity.categoryActionNames[category], null, activity, activity.getAppsListActivityClass());
        activity.startActivityForResult(list, category);
    }
}
