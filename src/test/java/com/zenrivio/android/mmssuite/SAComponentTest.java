/*
 * Checks that the web protection component, initialized without a licence, records the
 * accessibility service's state in its settings storage but leaves the protection service off. The
 * secure settings are written first so the app's own accessibility service appears enabled, and
 * unbinding that service must then clear the stored flag. Finally the runtime is started and
 * stopped by hand to check what it reports as running.
 */
package com.zenrivio.android.mmssuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.zenrivio.android.siteadvisor.service.SiteAdvisorRuntime;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorService;
import com.zenrivio.monitor.MMSAccessibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs with the plain Application class, so the app's own application setup does not run first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SAComponentTest {
    @Test
    public void unlicensedWebProtectionStaysOffAndStorageFollowsTheAccessibilityService() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        // Both settings are written: the global enabled flag and the enabled-services list, which
        // names this package's service as package/class.
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());

        new SAComponent(app, null).initialize();
        shadowOf(Looper.getMainLooper()).idle();

        SAComponentHolder storage = SAStorageAgent.getSettingsStorage(app);
        // The key is spelled as the storage spells it. The default of false means the check fails
        // if the key was never written.
        assertTrue(storage.getBoolean("accesibility_enabled", false));
        // No licence: the SiteAdvisor service is not started.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(SiteAdvisorRuntime.getInstance(app).isRunning());

        Robolectric.buildService(MMSAccessibilityService.class).get().onUnbind(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true here, so only a stored false passes.
        assertFalse(storage.getBoolean("accesibility_enabled", true));

        // Enabled, the runtime starts its service, which then counts as running.
        SiteAdvisorRuntime.getInstance(app).start();
        assertEquals(SiteAdvisorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting only records the intent; creating the service is what makes the runtime report
        // running.
        Robolectric.buildService(SiteAdvisorService.class).create();
        assertTrue(SiteAdvisorRuntime.getInstance(app).isRunning());
        SiteAdvisorRuntime.getInstance(app).stop();
        assertFalse(SiteAdvisorRuntime.getInstance(app).isRunning());
    }
}
