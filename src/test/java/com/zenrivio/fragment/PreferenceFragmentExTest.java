/*
 * Checks that PreferenceFragmentEx shows a preference screen in its list, returns the same
 * preference object by key, and saves a checked box to its shared preferences. The fragment is
 * attached to a live activity first, so its preference manager and list view exist before the
 * screen is set.
 */
package com.zenrivio.fragment;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentExTest {

    @Test
    public void preferenceScreenIsShownInTheListAndItsValuesAreKept() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PreferenceFragmentEx fragment = new PreferenceFragmentEx();
        // commitNow attaches the fragment at once, so its preference manager and list view are
        // ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The screen comes from the fragment's own preference manager, which ties the box's key to
        // the preferences checked at the end.
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        CheckBoxPreference box = new CheckBoxPreference(activity);
        box.setKey("test_box");
        box.setTitle("Box");
        screen.addPreference(box);
        fragment.setPreferenceScreen(screen);
        // The list is filled on the main looper, so it is drained before the adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(box, fragment.findPreference("test_box"));
        // One preference on the screen gives one list row.
        assertEquals(1, fragment.getListView().getAdapter().getCount());
        box.setChecked(true);
        // Checking the box writes true under its key "test_box" right away.
        assertTrue(fragment.getPreferenceManager().getSharedPreferences().getBoolean("test_box", false));
    }
}
