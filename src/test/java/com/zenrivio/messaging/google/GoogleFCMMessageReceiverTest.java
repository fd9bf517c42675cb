package com.zenrivio.messaging.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleFCMMessageReceiverTest {

    private static void push(Intent intent) {
        Robolectric.buildService(GoogleFCMMessageReceiver.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void tokenIsKeptAndPushesBecomeNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("token", "tok-1"));
        assertEquals("tok-1", SettingsStore.getInstance(app).getFcmToken());

        // a message push names a screen: its notification opens the dashboard there
        push(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("SCREEN", "security").putExtra("title", "Scan now").putExtra("body", "Your device"));
        Notification shown = shadowOf(nm).getNotification(50301);
        assertEquals("Scan now", shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.zenrivio.activities.DashboardActivity", open.getComponent().getClassName());
        assertEquals("MESSAGING", open.getStringExtra("TRIGGER"));
        assertEquals("security", open.getStringExtra("SCREEN"));

        // a timeline message of the chat
        push(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("jsonData", "{\"group\":\"timeline_messages\",\"body\":\"An advisor replied\"}"));
        assertEquals("An advisor replied",
                shadowOf(shadowOf(nm).getNotification(50302)).getContentText().toString());
    }

    @Test
    public void aTimelineMessageWithATextOfWordsBesideItIsShown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        push(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("jsonData", "{\"group\":\"timeline_messages\",\"body\":\"An advisor replied\"}")
                .putExtra("title", "Chat reply"));
        assertEquals("An advisor replied",
                shadowOf(shadowOf(nm).getNotification(50302)).getContentText().toString());
    }
}
