/*
 * Drives the scheduled scan settings screen and the auto scan popup as a user would, then checks
 * the scheduler and the stored config. Each screen is added to a bare FragmentActivity, and the
 * main looper is idled after every action so that posted work finishes before anything is read.
 * The schedule is always read through a new TaskScheduler under the name "vsm.oss", so the
 * assertions see what was saved, not what a screen holds in memory. Turning the scan off goes
 * through a confirmation dialog on the settings screen but takes effect at once in the popup.
 */
package com.zenrivio.vsmandroid;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.schedule.TimedTrigger;
import com.zenrivio.vsm.config.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scheduled scan screen shows the schedule, moves its time, and turns it off once the user confirms. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSettingsTest {

    @Test
    public void theScreenReschedulesTheScanAndTurnsItOffAfterAsking() {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScheduledScanSettingsFragment screen = new ScheduledScanSettingsFragment();
        // commitNow attaches the fragment synchronously, so its preferences can be looked up
        // straight after the idle.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBoxPreference on = (CheckBoxPreference) screen.findPreference("pref_key_oss_switch");
        ListPreference interval = (ListPreference) screen.findPreference("pref_key_oss_interval");
        // The switch starts checked and the interval reads "Weekly" when nothing has been set.
        assertTrue(on.isChecked());
        assertEquals("Weekly", interval.getSummary().toString());

        // 14:05 picked in the time dialog
        screen.onPreferenceChange(screen.findPreference("pref_key_oss_time"), 14 * 3600 + 5 * 60);
        // The time value is in seconds since midnight: 14 * 3600 + 5 * 60 = 50700, which is 14:05,
        // so the saved trigger should report minute 5.
        shadowOf(Looper.getMainLooper()).idle();
        TimedTrigger trigger = (TimedTrigger) new TaskScheduler(app).getSchedule("vsm.oss").trigger;
        assertEquals(5, trigger.getTimingMinute());

        // Returning false stops the preference from storing the change, so the switch stays
        // checked while the dialog waits for an answer.
        assertFalse("the switch waits for the answer", screen.onPreferenceChange(on, Boolean.FALSE));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialogCompat) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling after the negative button is clicked lets the click handler run, and that handler
        // is what writes the config and cancels the schedule.
        shadowOf(Looper.getMainLooper()).idle();
        // The read falls back to true, so false here can only come from a stored false.
        assertFalse(ConfigStore.getInstance(app).getBoolean("SETTINGS", "OssSwitch", true));
        assertFalse(on.isChecked());
        // A null schedule shows the scan was removed from the scheduler, not just switched off in
        // the settings.
        assertNull(new TaskScheduler(app).getSchedule("vsm.oss"));
    }

    @Test
    public void theAutoScanSwitchesTurnTheScheduledScanOff() {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the scheduled scan up front, so the popup starts with its entry checked and a
        // schedule to cancel.
        ScanTimeHelper.getInstance(app).reschedule();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VSMAutoScanPrefFragment popup = new VSMAutoScanPrefFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, popup).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBoxPreference oss = (CheckBoxPreference) popup.findPreference("pref_key_oss_entry");
        assertTrue(oss.isChecked());
        assertTrue(new TaskScheduler(app).getSchedule("vsm.oss") != null);

        // The popup returns true and applies the change at once, with no dialog, so the config and
        // the scheduler can be checked without idling the looper.
        assertTrue(popup.onPreferenceChange(oss, Boolean.FALSE));
        assertFalse(ConfigStore.getInstance(app).getBoolean("SETTINGS", "OssSwitch", true));
        assertNull(new TaskScheduler(app).getSchedule("vsm.oss"));
        // Once the scheduled scan is off, the overall auto scan state reads 1, which the assertion
        // message labels "limited".
        assertEquals("limited", 1, ConfigStore.getInstance(app).getAutoScanState());
    }
}
