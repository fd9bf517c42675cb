package com.renratro.android.resources;

/**
 * The view ids of the app_assist privacy categories screen.
 */
public final class ViewIds
{
    public static final int progress_update_bar = R.id.progress_update_bar;
    public static final int progressBar1 = R.id.progressBar1;
    public static final int app_advisor_explanation = R.id.app_advisor_explanation;
    public static final int category_description = R.id.category_description;
    public static final int category_count = R.id.category_count;
    public static final int communication_layout = R.id.communication_layout;
    public static final int location_layout = R.id.location_layout;
    public static final int identity_layout = R.id.identity_layout;
    public static final int resource_layout = R.id.resource_layout;
    public static final int games_layout = R.id.games_layout;
    public static final int networking_layout = R.id.networking_layout;
    public static final int navigation_layout = R.id.navigation_layout;
    public static final int other_layout = R.id.other_layout;

    private ViewIds()
    {
    }
}
