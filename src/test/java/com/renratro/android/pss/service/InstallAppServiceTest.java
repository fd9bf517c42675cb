/*
 * Runs the service that installs an app on an intent naming an application id. It checks that the
 * service starts a view activity whose address is the store page for that id.
 */
package com.renratro.android.pss.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallAppServiceTest
{
    /** The support service's "install app" opens the app's page in the store. */
    @Test
    public void opensTheAppsStorePage()
    {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildIntentService(InstallAppService.class,
                new Intent(app, InstallAppService.class).putExtra("applicationId", "com.example.notes")).handleIntent();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The address is the store details scheme with the given application id appended.
        assertEquals("market://details?id=com.example.notes", store.getDataString());
    }
}
