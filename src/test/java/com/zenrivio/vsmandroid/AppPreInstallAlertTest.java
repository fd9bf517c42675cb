/*
 * Checks that installs are verified before they go ahead. The test registers its own
 * implementation of the pre-install monitor capability. Switching on the preference and setting a
 * licence must lead the on-access scan to register an observer with it. verify() then calls that
 * observer on a separate thread for a clean APK and an infected APK. Only the infected one is
 * refused and starts AppPreInstallAlert, whose labels come from the ApplicationInfo and the
 * detection name in the dat file.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPreInstallAlertTest {
    /** The system's package verification, as the pre-install monitor capability delivers it. */
    private static class PackageVerifier implements AppPreInstallationMonitorCapability {
        /**
         * Set by registerObserver and cleared by unregisterObserver. It stays null until the
         * on-access scan registers, which the test asserts before calling verify.
         */
        AppPreInstallationObserver observer;

        public String getCapabilityName() { return "mfe:AppPreInstallationMonitorCapability"; }
        public boolean isSupported() { return true; }
        /**
         * The priority is ignored and only the most recently registered observer is kept.
         */
        public void registerObserver(AppPreInstallationObserver o, int priority) { observer = o; }
        public void unregisterObserver(AppPreInstallationObserver o) { observer = null; }

        /** Asks the observer on a thread of its own, as the system does; whether the install may go on. */
        boolean verify(File apk, String pkg) throws InterruptedException {
            final ApplicationInfo info = new ApplicationInfo();
            info.packageName = pkg;
            // This label is what the alert's title is later expected to show.
            info.nonLocalizedLabel = "Contacts Helper";
            // Carries the observer's answer from the worker thread back to the test thread.
            final AtomicReference<Boolean> allowed = new AtomicReference<Boolean>();
            Thread t = new Thread(() -> {
                allowed.set(observer.onAppPreInstall(apk.getPath(), info));
                observer.onAppPreInstallEnd(apk.getPath(), info);
            });
            t.start();
            // While the worker runs, the main looper is idled so that work it posts there can run.
            // join(50) then rechecks every 50 ms whether the thread has ended.
            while (t.isAlive()) {
                ShadowLooper.idleMainLooper();
                t.join(50);
            }
            // If onAppPreInstall threw, allowed is never set, and unboxing its null here throws
            // NullPointerException.
            return allowed.get();
        }
    }

    @Test
    public void anInfectedAppIsBlockedBeforeItsInstallAndShownInTheAlert() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Framework.getInstance(ctx).waitUntilInitialized();
        PackageVerifier verifier = new PackageVerifier();
        CapabilityManager.register(verifier);
        // pre-install check switched on, as the real-time scan settings store it; the licence starts the on-access scans
        PreferenceHelper.getInstance(ctx).setBoolean("oas_app_preinstall", true);
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        // Idling lets the licence and preference changes take effect so that the observer gets
        // registered.
        ShadowLooper.idleMainLooper();
        assertNotNull("the pre-install check watches installs", verifier.observer);
        // Signatures are applied only after the observer is in place, and they mark only BAD_DEX.
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        // The clean APK is allowed and no activity is started.
        assertTrue(verifier.verify(ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX), "com.example.good"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The infected APK is refused, and the alert is started from the application context.
        assertFalse(verifier.verify(ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX), "com.example.bad"));
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppPreInstallAlert.class.getName(), alert.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(AppPreInstallAlert.class, alert).setup().get();
        assertEquals("Contacts Helper", ((TextView) screen.findViewById(R.id.title_name)).getText().toString());
        // The description shows the detection name given to BAD_DEX in the dat file.
        assertEquals("Android/Stealer", ((TextView) screen.findViewById(R.id.title_desc)).getText().toString());
        screen.findViewById(R.id.btn_ok).performClick();
        // Pressing OK closes the alert.
        assertTrue(screen.isFinishing());
    }
}
