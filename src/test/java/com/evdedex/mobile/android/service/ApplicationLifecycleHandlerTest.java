/*
 * Registers ApplicationLifecycleHandler and takes one activity from setup through pause, stop and
 * destroy, checking the handler's static foreground, stopped and destroyed flags at the start and
 * at the end.
 */
package com.evdedex.mobile.android.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLifecycleHandlerTest
{
    /** The handler the Application registers follows the app's activities to foreground, stopped and destroyed. */
    @Test
    public void followsTheAppsActivities()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new ApplicationLifecycleHandler());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ApplicationLifecycleHandler.isApplicationInForeground());
        assertFalse(ApplicationLifecycleHandler.isApplicationDestroyed());
        // After the only activity is destroyed, the app counts as out of the foreground, stopped
        // and destroyed.
        screen.pause().stop().destroy();
        assertFalse(ApplicationLifecycleHandler.isApplicationInForeground());
        assertTrue(ApplicationLifecycleHandler.isApplicationStopped());
        assertTrue(ApplicationLifecycleHandler.isApplicationDestroyed());
    }
}
