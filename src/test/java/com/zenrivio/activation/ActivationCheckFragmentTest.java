package com.zenrivio.activation;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.activation.fragments.ActivationCheckFragment;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.TaskObservable;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.schedule.TaskScheduler;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's activation check (ActivationCheckFragment) for an unregistered user. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCheckFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TaskObservable.Listener listener;

    private FragmentActivity runCheck(final boolean[] finished) {
        FragmentActivity host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        ActivationCheckFragment check = new ActivationCheckFragment();
        // The check holds its listeners weakly: the test keeps this one, as a host keeps itself.
        listener = new TaskObservable.Listener() {
            @Override
            public void onTaskFinished(FragmentRef fragment) {
                finished[0] = true;
            }
        };
        check.addListener(listener);
        host.getSupportFragmentManager().beginTransaction().add(check, "check").commitNow();
        check.execute();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void anUnforcedBasicUserGoesOnUnregisteredWithTheDeferredRegistrationReminder() {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY, "3");
        boolean[] finished = {false};
        FragmentActivity host = runCheck(finished);
        assertTrue(finished[0]);
        assertFalse(host.isFinishing());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(5, new LicenseManager(app).getLicenseType());
        assertNotNull(new TaskScheduler(app).getSchedule("mfe.schedule.deferred.registration.check"));
    }

    @Test
    public void aForcedRegistrationOpensTheActivationAsOnboarding() {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.FORCE_REGISTRATION, "true");
        boolean[] finished = {false};
        FragmentActivity host = runCheck(finished);
        Intent activate = shadowOf(host).getNextStartedActivity();
        assertEquals(QuaveVexIntents.ACTIVATE_PHONE.toString(), activate.getAction());
        assertTrue(activate.getBooleanExtra("is_on_boarding_reg", false));
        assertTrue(host.isFinishing());
        assertFalse(finished[0]);
        assertEquals(0, new LicenseManager(app).getLicenseType());
    }
}
