package com.renratro.android.common.activity.beans;

/**
 * Key of the program's home screen.
 */
public interface HomeActivity
{
}
