package com.renratro.android.resources;

/**
 * The string resources of the app_assist screens and service.
 */
public final class AppStringIds
{
    public static final int APP_NAME = R.string.app_name;
    public static final int recent_event_app_install = R.string.recent_event_app_install;
    public static final int recent_event_app_update = R.string.recent_event_app_update;
    public static final int recent_event_app_uninstall = R.string.recent_event_app_uninstall;
    public static final int refresh_app_ratings_label = R.string.refresh_app_ratings_label;
    public static final int server_recheck_null_apps = R.string.server_recheck_null_apps;
    public static final int apps_text = R.string.apps_text;
    public static final int total_apps = R.string.total_apps;
    public static final int communication_description = R.string.communication_description;
    public static final int location_description = R.string.location_description;
    public static final int identity_information_description = R.string.identity_information_description;
    public static final int resource_usage_description = R.string.resource_usage_description;
    public static final int Games_category_description = R.string.Games_category_description;
    public static final int Networking_category_description = R.string.Networking_category_description;
    public static final int navigation_category_description = R.string.navigation_category_description;
    public static final int other_category_description = R.string.other_category_description;

    private AppStringIds()
    {
    }
}
