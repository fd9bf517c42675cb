package com.renratro.android.common.service.beans;

/**
 * Key of the service whose action count the lock screen clears on unlock.
 */
public interface ServiceBean
{
}
