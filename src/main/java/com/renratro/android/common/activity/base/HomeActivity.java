package com.renratro.android.common.activity.base;

/**
 * Key of the home screen that the header's home icon opens.
 */
public interface HomeActivity
{
}
