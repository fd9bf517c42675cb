package com.zenrivio.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.ActionBar;

import com.zenrivio.activities.identity.activities.IdentitySubscriptionEnrollActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A screen with the second action bar (ActionBarListener2), here the identity enrolment, shows the
 * title that it sets in its action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTitleTest {

    @Test
    public void theEnrolmentScreenShowsItsTitle() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        AppFramework.getInstance(app).waitUntilInitialized();

        IdentitySubscriptionEnrollActivity screen = Robolectric.buildActivity(IdentitySubscriptionEnrollActivity.class,
                new Intent("mcafee.identity.subscription.activity")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        assertEquals(screen.getTitle().toString(), bar.getTitle().toString());
        assertEquals("Getting started", bar.getTitle().toString());
    }
}
