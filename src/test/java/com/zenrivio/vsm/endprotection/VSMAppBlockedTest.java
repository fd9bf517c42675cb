package com.zenrivio.vsm.endprotection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.accessibility.AccessibilityEvent;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VSMAppBlockedTest {
    private static final String BAD = "com.example.bad";

    /** The app comes to the front, as the accessibility service reports the window change. */
    private static void bringUp(MMSAccessibilityService service, String pkg) {
        AccessibilityEvent window = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName(pkg);
        window.setClassName(pkg + ".Main");
        service.onAccessibilityEvent(window);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anInfectedAppBroughtUpIsBlockedAgainAfterCancelAndNotAfterAllow() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Framework.getInstance(ctx).waitUntilInitialized();
        // a set-up device: the onboarding is done
        SettingsStore.getInstance(ctx).setOnboardingShown(true);
        SettingsStore.getInstance(ctx).setOnboardingComplete(true);
        PreferenceHelper.getInstance(ctx).setBoolean("oas_package_scan", true);
        // the licence turns the scan feature on, and with it end protection
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());
        // an infected app is installed; the on-access scan records its threat
        ScanFixture.install(ctx, BAD, ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BAD))
                .setClassName(ctx, PackageBroadcastReceiver.class.getName()));
        for (long end = System.currentTimeMillis() + 60000;
                !ThreatManagerImpl.getInstance(ctx).isInfected("app://" + BAD) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        MMSAccessibilityService service = Robolectric.buildService(MMSAccessibilityService.class).get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        bringUp(service, "com.example.clean");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        bringUp(service, BAD);
        Intent blocked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VSMAppBlocked.class.getName(), ctx.getPackageManager().resolveActivity(blocked, 0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(VSMAppBlocked.class, blocked).setup().get();
        assertEquals(BAD, ((android.widget.TextView) screen.findViewById(R.id.title_name)).getText().toString());
        assertFalse("the threat is recorded, the screen stays", screen.isFinishing());

        // Cancel: the user goes home, and the app is blocked the next time it comes up
        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        bringUp(service, "com.example.clean");
        bringUp(service, BAD);
        screen = Robolectric.buildActivity(VSMAppBlocked.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

        // Allow: the app is let through from now on
        screen.findViewById(R.id.btn_allow).performClick();
        assertTrue(screen.isFinishing());
        bringUp(service, "com.example.clean");
        bringUp(service, BAD);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
