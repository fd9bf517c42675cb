package com.renratro.android.resources;

/**
 * The color resources of the app_assist screens.
 */
public final class ColorIds
{
    public static final int renratro_blue = R.color.renratro_blue;

    private ColorIds()
    {
    }
}
