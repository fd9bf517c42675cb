package com.zenrivio.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.activities.VerizonWelcomeActivity;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.LauncherDelegateActivity;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.testing.Await;
import com.quavevex.suite.R;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.app.IntentFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EulaStepTest {

    /** The dashboard's tiles, each with its title, all shown. */
    private static boolean tilesShown(DashboardActivity home, int[][] tiles) {
        ComponentListFragment list = (ComponentListFragment) home.getSupportFragmentManager().findFragmentById(R.id.component_list);
        for (int[] tile : tiles) {
            androidx.fragment.app.Fragment fragment = list == null ? null : list.getChildFragmentManager().findFragmentById(tile[0]);
            if (fragment == null || !fragment.isResumed()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void launcherAsksForTheEulaAndOnceItIsAcceptedShowsTheDashboardTiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        // The user allows the phone permission, so the splash's permission step passes.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_PHONE_NUMBERS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherDelegateActivity launcher = Robolectric.buildActivity(LauncherDelegateActivity.class, launch).setup().get();
        Intent splashIntent = shadowOf(launcher).getNextStartedActivity();

        VZWSplashActivity splash = Robolectric.buildActivity(VZWSplashActivity.class, splashIntent).setup().get();
        ShadowActivity.IntentForResult eula = Await.startedForResult(splash);
        assertNotNull(eula);
        assertEquals(VerizonWelcomeActivity.class.getName(), eula.intent.getComponent().getClassName());
        assertFalse(splash.isFinishing());

        // The welcome screen stores the acceptance and answers OK.
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        shadowOf(splash).receiveResult(eula.intent, Activity.RESULT_OK, new Intent());
        Await.until(splash::isFinishing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The registration check sends the unregistered device to the silent registration, which
        // ends on the dashboard (its failure target when no licence is granted).
        Intent registration = shadowOf(splash).getNextStartedActivity();
        assertNotNull(registration);
        assertEquals(QuaveVexIntents.OOBE_SILENTREGISTRATION_SCREEN.toString(), registration.getAction());
        assertTrue(splash.isFinishing());
        Intent dashboard = IntentFactory.createIntent(app, registration.getStringExtra("failure_intent"));
        assertEquals(app.getPackageName(), dashboard.getPackage());

        // The dashboard answers that action and shows its tiles.
        ResolveInfo target = app.getPackageManager().resolveActivity(dashboard, 0);
        assertEquals(DashboardActivity.class.getName(), target.activityInfo.name);
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        int[][] tiles = {{R.id.security, R.string.security_privacy}, {R.id.safe_wifi, R.string.safe_wifi},
                {R.id.idtp, R.string.idtp}, {R.id.security_advisor, R.string.security_advisor_tile_title}};
        Await.until(() -> tilesShown(home, tiles));
        ComponentListFragment list = (ComponentListFragment) home.getSupportFragmentManager().findFragmentById(R.id.component_list);
        for (int[] tile : tiles) {
            androidx.fragment.app.Fragment fragment = list.getChildFragmentManager().findFragmentById(tile[0]);
            assertTrue(fragment.isResumed());
            TextView title = fragment.getView().findViewById(R.id.tile_title);
            assertEquals(app.getString(tile[1]), title.getText().toString());
        }

        // The security tile leads to the security screen.
        list.getChildFragmentManager().findFragmentById(R.id.security).getView().findViewById(R.id.tile).performClick();
        Intent security = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(security, 0).activityInfo.name);
    }
}
