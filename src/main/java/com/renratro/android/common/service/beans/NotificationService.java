package com.renratro.android.common.service.beans;

/**
 * Key of the notification service that the boot starts.
 */
public interface NotificationService
{
}
