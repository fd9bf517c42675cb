package com.zenrivio.app;

import android.content.Intent;
import android.os.Looper;

import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.TaskFlowFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.testing.Await;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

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
    public void splashRunsItsTaskChainThenOpensTheDashboardAfterThreeSeconds() throws Exception {
        long started = System.nanoTime();
        SplashActivity splash = Await.splashChain(SplashActivity.class, null);
        FragmentRef task = splash.getFragmentManagerEx().findFragmentById(R.id.taskFragment);
        assertTrue(task.getFragment() instanceof TaskFlowFragment);
        // The chain is done, but the splash stays at least three seconds (real time) from its start:
        // it opens nothing before them (on a loaded machine the chain alone can take longer).
        if (shadowOf(splash).peekNextStartedActivity() != null) {
            assertTrue(System.nanoTime() - started >= 3_000_000_000L);
        } else {
            assertFalse(splash.isFinishing());
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(splash.getPackageName(), next.getPackage());
        assertTrue(splash.isFinishing());
        assertTrue(SettingsStore.getInstance(splash).isOnboardingComplete());
    }

    @Test
    public void pendingActivityIsOpenedInsteadOfTheDashboard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(BaseActivity.PENDING_ACTIVITY_NAME, LauncherDelegateActivity.class.getName());
        SplashActivity splash = Await.splashChain(SplashActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LauncherDelegateActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A splash whose layout has no task chain. */
    public static class NoTaskSplash extends SplashActivity {
        @Override
        public void setContentView(int layoutResID) {
            setContentView(new android.widget.FrameLayout(this));
        }
    }

    @Test
    public void aSplashWithNoTaskChainLeavesTheOnboardingNotDone() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(NoTaskSplash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertFalse(SettingsStore.getInstance(splash).isOnboardingComplete());
    }
}
