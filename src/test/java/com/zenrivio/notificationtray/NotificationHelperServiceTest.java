/*
 * Runs PendingIntents built by NotificationHelperService.NotificationIntentBuilder through the
 * service and checks what each one starts. A builder given entry 7 with cancel-on-click and toast
 * text opens the notifications activity, shows the toast and removes the entry. With
 * force_registration set, the same kind of builder opens the splash action instead. A builder
 * without an entry id empties the list, and one with a redirect intent starts that intent. The run
 * helper delivers the intent through onStartCommand, so each action completes before its
 * assertions.
 */
package com.zenrivio.notificationtray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperServiceTest {

    private static void run(Application app, PendingIntent action) {
        // getSavedIntent gives the intent the PendingIntent wraps; starting the service with it
        // runs the handling synchronously instead of through the system.
        Intent intent = shadowOf(action).getSavedIntent();
        Robolectric.buildService(NotificationHelperService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aClickOpensTheNotificationListOrTheLauncherWhileRegistrationIsForced() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationEntry entry = new NotificationEntry();
        entry.id = 7;
        NotificationCenter.getInstance(app).post(entry);

        run(app, new NotificationHelperService.NotificationIntentBuilder(app, 1, 7)
                .setCancelOnClick().setToastText("opened").build());
        Intent list = shadowOf(app).getNextStartedActivity();
        // The started intent is resolved against the manifest, so the check holds whether it names
        // the activity by action or by component.
        assertEquals("com.zenrivio.activities.VZWNotificationsActivity", app.getPackageManager()
                .resolveActivity(list, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        assertEquals("opened", ShadowToast.getTextOfLatestToast());
        // setCancelOnClick removed entry 7, the only posted entry, leaving the list empty.
        assertEquals(0, NotificationCenter.getInstance(app).getNotifications().length);

        // an unregistered user, with registration forced and no screen open, gets the launcher
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("force_registration", true).commit();
        // Same builder arguments as before without toast or cancel, so only the preference changes
        // what is started.
        run(app, new NotificationHelperService.NotificationIntentBuilder(app, 1, 7).build());
        assertEquals(QuaveVexIntents.SHOW_SPLASH.toString(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void clearEmptiesTheListAndARedirectIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationEntry entry = new NotificationEntry();
        entry.id = 3;
        NotificationCenter.getInstance(app).post(entry);
        // This builder gets no entry id and clears every notification rather than one.
        run(app, new NotificationHelperService.NotificationIntentBuilder(app, 2).build());
        assertEquals(0, NotificationCenter.getInstance(app).getNotifications().length);

        // The redirect wraps the splash intent, so its action identifies what the service started;
        // FLAG_IMMUTABLE keeps the PendingIntent valid on platform versions that require a
        // mutability flag.
        PendingIntent target = PendingIntent.getActivity(app, 5,
                QuaveVexIntents.SHOW_SPLASH.getIntentObj(app), PendingIntent.FLAG_IMMUTABLE);
        run(app, new NotificationHelperService.NotificationIntentBuilder(app, 3, 9).setRedirectIntent(target).build());
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The null check makes a missing launch fail this assertion instead of throwing a
        // NullPointerException.
        assertTrue(sent != null && QuaveVexIntents.SHOW_SPLASH.toString().equals(sent.getAction()));
    }
}
