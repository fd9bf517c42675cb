package com.zenrivio.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.activities.VerizonWelcomeActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.LauncherDelegateActivity;
import com.zenrivio.registration.storage.RegistrationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EulaStepTest {

    private void runChain() throws Exception {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void splashFromTheLauncherAsksForTheEulaAndGoesOnOnceItIsAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherDelegateActivity launcher = Robolectric.buildActivity(LauncherDelegateActivity.class, launch).setup().get();
        Intent splashIntent = shadowOf(launcher).getNextStartedActivity();

        VZWSplashActivity splash = Robolectric.buildActivity(VZWSplashActivity.class, splashIntent).setup().get();
        runChain();
        ShadowActivity.IntentForResult eula = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull(eula);
        assertEquals(VerizonWelcomeActivity.class.getName(), eula.intent.getComponent().getClassName());
        assertFalse(splash.isFinishing());

        // The welcome screen stores the acceptance and answers OK.
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        shadowOf(splash).receiveResult(eula.intent, Activity.RESULT_OK, new Intent());
        runChain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent dashboard = shadowOf(splash).getNextStartedActivity();
        assertNotNull(dashboard);
        assertEquals(app.getPackageName(), dashboard.getPackage());
        assertTrue(splash.isFinishing());
    }
}
