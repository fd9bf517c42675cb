package com.renratro.android.resources;

/**
 * The array resources of the app_assist screens.
 */
public final class ArrayIds
{
    public static final int privacy_category = R.array.privacy_category;

    private ArrayIds()
    {
    }
}
