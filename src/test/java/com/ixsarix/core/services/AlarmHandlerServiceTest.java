/*
 * Runs AlarmHandlerService as an intent service on two actions and counts the notifications it
 * posts. An unknown action must post none, and the registration reminder action must post one
 * titled "Finish setting up".
 */
package com.ixsarix.core.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmHandlerServiceTest {

    @Test
    public void registrationReminderAlarmShowsTheReminderAndOtherActionsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // handleIntent passes the intent to the created service at once, within the test thread.
        Robolectric.buildIntentService(AlarmHandlerService.class, new Intent("com.ixsarix.unknown_alarm"))
                .create().handleIntent();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Robolectric.buildIntentService(AlarmHandlerService.class, new Intent("com.ixsarix.registration_reminder_alarm"))
                .create().handleIntent();
        // The count was zero just before, so index 0 is the reminder.
        Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Finish setting up", shadowOf(reminder).getContentTitle().toString());
    }
}
