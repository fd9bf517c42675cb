package com.renratro.android.common.service.beans;

/**
 * Key of the proactive notification service (its start and stop actions, the boot's feature configuration).
 */
public interface ProactiveNotificationService
{
}
