package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen's main pane, as the drawer's Settings opens it: an entry for each settings sub
 * screen; the general, find-device and backup entries only for a registered user; an entry opens its
 * sub screen by its settings action.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPaneTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private SettingsActivity open(String action) {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                IntentFactory.createIntent(app, action)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The titles of the pane's entries that show. */
    private List<String> shownEntries(SettingsActivity screen) {
        List<String> titles = new ArrayList<>();
        for (Fragment pane : screen.getSupportFragmentManager().getFragments()) {
            for (Fragment f : pane.isAdded() ? pane.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (f instanceof EntryFragment && !f.isHidden() && f.getView() != null && f.getView().isShown()) {
                    titles.add(((TextView) f.getView().findViewById(R.id.title)).getText().toString());
                }
            }
        }
        return titles;
    }

    @Test
    public void thePaneListsTheSettingsScreensAndAnEntryOpensItsScreen() {
        SettingsActivity screen = open("mcafee.intent.action.settings");
        List<String> entries = shownEntries(screen);
        assertTrue(entries.toString(), entries.contains("Security scan"));
        assertTrue(entries.toString(), entries.contains("Privacy"));
        assertTrue(entries.toString(), entries.contains("Web and Wi-Fi security"));
        assertFalse(entries.toString(), entries.contains("General"));

        View scanEntry = screen.getSupportFragmentManager().findFragmentById(R.id.mainPane)
                .getChildFragmentManager().findFragmentById(R.id.settingsVsmEntry).getView();
        scanEntry.findViewById(R.id.entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals("mcafee.intent.action.settings.vsm", next.getAction());
    }

    @Test
    public void aRegisteredUserAlsoGetsTheGeneralFindDeviceAndBackupEntries() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();
        SettingsActivity screen = open("mcafee.intent.action.settings");
        List<String> entries = shownEntries(screen);
        assertTrue(entries.toString(), entries.contains("General"));
        assertTrue(entries.toString(), entries.contains("Find device"));
        assertTrue(entries.toString(), entries.contains("Backup"));

        SettingsActivity general = open("mcafee.intent.action.settings.general");
        assertFalse(general.getSupportFragmentManager().findFragmentByTag("settingsGeneral").isHidden());
    }
}
