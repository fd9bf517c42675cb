package com.renratro.android.common.service.beans;

/**
 * Key of the home screen that the launcher opens.
 */
public interface HomeActivityBean
{
}
