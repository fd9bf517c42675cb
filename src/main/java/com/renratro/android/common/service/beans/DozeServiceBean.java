package com.renratro.android.common.service.beans;

/**
 * Key of the service that runs when the device leaves idle (doze) mode.
 */
public interface DozeServiceBean
{
}
