package com.zenrivio.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.fragment.toolkit.TaskFlowFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.verizon.VZWMMSApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The EULA was accepted before, so the splash's EULA step passes. */
    @Before
    public void eulaAccepted() {
        com.zenrivio.registration.storage.RegistrationStorage.getInstance(RuntimeEnvironment.getApplication()).setEulaAccepted(true);
        com.zenrivio.verizon.upgrade.GracePeriodConfig.setEnabled(RuntimeEnvironment.getApplication(), true);
        // The phone permission was granted and the device registered before, so the splash's
        // permission and registration check steps pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_PHONE_NUMBERS);
        com.zenrivio.registration.storage.RegistrationStorage.getInstance(RuntimeEnvironment.getApplication()).setActivated(true);
    }

    @Test
    public void launcherStartsSplashThroughTheRealApplication() throws InterruptedException {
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
        assertEquals(VZWSplashActivity.class.getName(), splash.activityInfo.name);

        // The splash shows its layout, whose task fragment runs the splash's chain; then the
        // dashboard is asked for.
        VZWSplashActivity activity = Robolectric.buildActivity(VZWSplashActivity.class, next).setup().get();
        assertTrue(activity.getFragmentManagerEx().findFragmentById(R.id.taskFragment).getFragment()
                instanceof TaskFlowFragment);
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The chain's steps run on background threads: on a loaded machine they take longer.
        end = System.currentTimeMillis() + 60000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertNotNull(dashboard);
        assertEquals(app.getPackageName(), dashboard.getPackage());
        assertTrue(activity.isFinishing());
    }

    /** The dashboard that the splash opened by a deep link goes on to. */
    private static Intent dashboardAfter(Application app, String deepLink) throws InterruptedException {
        Intent link = com.zenrivio.verizon.deeplink.DeepLinkIntentBuilder.build(app, deepLink);
        VZWSplashActivity activity = Robolectric.buildActivity(VZWSplashActivity.class, link).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals("mcafee.vzwmms.intent.action.dashboard", dashboard.getAction());
        assertEquals("MESSAGING", dashboard.getStringExtra("TRIGGER"));
        return dashboard;
    }

    @Test
    public void aMessagesScreenGoesOnFromTheSplashToTheDashboardActivatedOrNot() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        assertEquals("security", dashboardAfter(app, "app://dashboard/security").getStringExtra("SCREEN"));
        // Not activated after the onboarding: the registration check goes to the dashboard itself.
        com.zenrivio.registration.storage.RegistrationStorage.getInstance(app).setActivated(false);
        com.zenrivio.verizon.settings.VerizonSettings.getInstance(app).setOobeStarted(true);
        assertEquals("vpn", dashboardAfter(app, "app://dashboard/vpn").getStringExtra("SCREEN"));
    }
}
