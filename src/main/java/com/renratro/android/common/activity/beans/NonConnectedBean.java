package com.renratro.android.common.activity.beans;

/**
 * Key of the screen for a device the server does not know (not connected).
 */
public interface NonConnectedBean
{
}
