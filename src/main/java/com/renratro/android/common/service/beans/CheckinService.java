package com.renratro.android.common.service.beans;

/**
 * Key of the account check-in service that the boot starts (action ACTION_PROACTIVE).
 */
public interface CheckinService
{
}
