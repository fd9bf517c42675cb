package com.renratro.android.common.service.beans;

/**
 * Key of the program's launcher activity.
 */
public interface LauncherBean
{
}
