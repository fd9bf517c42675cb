package com.renratro.android.common.activity.notification;

/**
 * Key of the screen that shows an in-app notification's page.
 */
public interface NotificationActivityBean
{
}
