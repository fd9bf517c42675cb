/*
 * Drives the app-privacy settings fragment inside a Robolectric activity by calling its preference
 * change listeners directly rather than clicking. The interval listener accepts the new value and
 * writes its index to the shared AppPrivacyConfig. The real-time scan listener refuses the change
 * and opens a confirmation dialog, and the dialog's "Turn off" button performs the stored change.
 * The main looper is idled after the listener call and after the click so that the dialog and its
 * callback run.
 */
package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.AppPrivacy.config.AppPrivacyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APSettingsFragmentTest {

    @Test
    public void theIntervalIsStoredAndTurningTheRealtimeScanOffWaitsForConfirmation() {
        Context context = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so a fragment can be
        // committed into it straight away.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        APSettingsFragment fragment = new APSettingsFragment();
        // commitNow attaches the fragment synchronously, so its preferences can be looked up on
        // the next lines.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // This is the same config singleton the fragment's listeners write to, taken from the
        // application context.
        AppPrivacyConfig config = AppPrivacyConfig.getInstance(context);

        ListPreference interval = (ListPreference) fragment.findPreference("ap_pref_key_oss_interval");
        assertEquals("1", interval.getValue());
        // A true result lets the preference keep the value: the string "2" ends up as
        // intervalIndex 2 in the config.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "2"));
        assertEquals(2, config.getScanInterval().intervalIndex);
        assertEquals("2", interval.getValue());

        CheckBoxPreference realtime = (CheckBoxPreference) fragment.findPreference("ap_pref_key_realtimescan");
        assertTrue(realtime.isChecked());
        // Unchecking only asks; keeping it on changes nothing, turning it off stores it.
        assertFalse(realtime.getOnPreferenceChangeListener().onPreferenceChange(realtime, Boolean.FALSE));
        // Runs the work the listener posted, so the confirmation dialog exists before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(config.isRealtimeScanEnabled());
        // Finds the button by its label with the helper shared from TutorialDialogFactoryTest.
        TutorialDialogFactoryTest.withText(dialog.getWindow().getDecorView(), "Turn off").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(config.isRealtimeScanEnabled());
        assertFalse(realtime.isChecked());
    }
}
