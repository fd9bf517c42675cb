package com.renratro.android.common.activity.home;

/**
 * Key of the program's main screen (the one an unfinished setup returns to).
 */
public interface MainActivity
{
}
