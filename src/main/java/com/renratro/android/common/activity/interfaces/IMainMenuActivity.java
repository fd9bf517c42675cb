package com.renratro.android.common.activity.interfaces;

/**
 * Key of the program's main menu screen.
 */
public interface IMainMenuActivity
{
}
