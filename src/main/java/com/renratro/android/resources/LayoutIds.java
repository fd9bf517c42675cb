package com.renratro.android.resources;

/**
 * The layouts of the app_assist screens.
 */
public final class LayoutIds
{
    public static final int privacy_overview = R.layout.privacy_overview;
    public static final int custom_spinner_list = R.layout.custom_spinner_list;

    private LayoutIds()
    {
    }
}
