package com.zenrivio.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.verizon.VZWMMSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsSplashThroughTheRealApplication() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VZWMMSApplication);
        AppFramework.getInstance(app).waitUntilInitialized();
        assertTrue(AppFramework.getInstance(app).isInitialized());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherDelegateActivity launcher = Robolectric.buildActivity(LauncherDelegateActivity.class, launch)
                .setup().get();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_SPLASH.toString(), next.getAction());
        ResolveInfo splash = app.getPackageManager().resolveActivity(next, 0);
        assertNotNull(splash);
        assertEquals("com.zenrivio.activities.VZWSplashActivity", splash.activityInfo.name);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
