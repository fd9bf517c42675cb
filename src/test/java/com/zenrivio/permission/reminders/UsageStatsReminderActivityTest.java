/*
 * Opens the usage-stats reminder while usage access is in its default, ungranted mode. The test
 * presses its settings button, then grants the app op and cycles the activity through pause and
 * resume. The resume is where the activity notices the grant, starts the redirect intent it was
 * given, passes on "launched_frm" and finishes.
 */
package com.zenrivio.permission.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsReminderActivityTest {

    @Test
    public void theReminderOpensUsageAccessAndGoesOnOnceItIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_DEFAULT stands for usage access not yet granted, which keeps the reminder on
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        String main = QuaveVexIntents.SHOW_MAIN_MENU.toString();
        // The redirect intent is what the activity starts once access is granted; its action is
        // compared later.
        Intent open = new Intent(app, UsageStatsReminderActivity.class)
                .putExtra("launched_frm", "Home Screen")
                .putExtra("redirect_intent", new Intent(main));

        ActivityController<UsageStatsReminderActivity> controller =
                Robolectric.buildActivity(UsageStatsReminderActivity.class, open).setup();
        UsageStatsReminderActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // The button sends the user to the system usage access settings, seen as the next activity
        // the application started.
        activity.findViewById(R.id.btn_gosettings).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the user grants usage access in the system settings
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming stands for coming back from the settings screen, where the activity
        // checks the app op again.
        controller.pause().resume();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, next.getAction());
        // The launch source is copied from the reminder's intent onto the redirect.
        assertEquals("Home Screen", next.getStringExtra("launched_frm"));
        assertTrue(activity.isFinishing());
    }
}
