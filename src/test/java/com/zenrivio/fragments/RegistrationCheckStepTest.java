package com.zenrivio.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.activities.MDNCollectionActivity;
import com.zenrivio.activities.SilentRegistrationActivity;
import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.stub.backend.BackendStubServer;
import com.zenrivio.testing.Await;
import com.zenrivio.verizon.permissions.activities.ConsolidatedPermissionsGuideActivity;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizonoobe.OobeManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Before;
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

/** The onboarding's phone number (MDN) step and the OOBE registration check with the silent registration. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationCheckStepTest {
    private final BackendStubServer backend = new BackendStubServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + backend.start(0) + "/backend");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void setSimNumber(String number) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(number);
    }

    private boolean received(String request, String text) {
        for (String r : backend.getRequests()) {
            if (r.startsWith("/backend/" + request + " ") && r.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void theSplashKeepsTheSimsNewNumberSyncsItsAccountAndGoesOn() throws Exception {
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        com.zenrivio.verizon.upgrade.GracePeriodConfig.setEnabled(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        RegistrationStorage.getInstance(app).setActivated(true);
        VerizonSettings.getInstance(app).setMdn("5550000000");
        setSimNumber("5551234567");

        VZWSplashActivity splash = Await.splashChain(VZWSplashActivity.class, QuaveVexIntents.SHOW_SPLASH.getIntentObj(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("5551234567", VerizonSettings.getInstance(app).getMdn());
        Await.until(() -> received("accountinfo", "5551234567"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertOpens(DashboardActivity.class, next);
    }

    @Test
    public void withoutThePhonePermissionTheSplashOpensTheGuideAndADenialGoesToTheDashboard() throws Exception {
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        com.zenrivio.verizon.upgrade.GracePeriodConfig.setEnabled(app, true);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);

        VZWSplashActivity splash = Robolectric.buildActivity(VZWSplashActivity.class,
                QuaveVexIntents.SHOW_SPLASH.getIntentObj(app)).setup().get();
        ShadowActivity.IntentForResult guide = Await.startedForResult(splash);
        assertNotNull(guide);
        assertEquals(ConsolidatedPermissionsGuideActivity.class.getName(), guide.intent.getComponent().getClassName());
        assertFalse(splash.isFinishing());

        // The guide comes back without the permission: the main screen, not the rest of the chain.
        shadowOf(splash).receiveResult(guide.intent, Activity.RESULT_CANCELED, new Intent());
        Await.until(splash::isFinishing);
        assertOpens(DashboardActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anUnactivatedDeviceIsRegisteredSilentlyAndARefusedLicenceFallsBackToTheDashboard() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(PluginActivity.class).setup().get();
        OOBERegistrationCheckFragment check = new OOBERegistrationCheckFragment();
        host.getSupportFragmentManager().beginTransaction().add(check, "check").commitNow();
        check.execute();
        Intent silent = shadowOf(host).getNextStartedActivity();
        assertEquals(QuaveVexIntents.OOBE_SILENTREGISTRATION_SCREEN.toString(), silent.getAction());
        assertTrue(host.isFinishing());
        assertOpens(SilentRegistrationActivity.class, silent);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setSimNumber("5557654321");
        SilentRegistrationActivity screen = Robolectric.buildActivity(SilentRegistrationActivity.class, silent).setup().get();
        Await.until(screen::isFinishing);
        // The number is registered, the licence server refuses the licence: not activated.
        assertTrue(received("register", "5557654321"));
        assertTrue(received("activate", ""));
        assertFalse(RegistrationStorage.getInstance(app).isActivated());
        assertTrue(OobeManager.getInstance(app).hasPendingState());
        Intent failure = shadowOf(screen).getNextStartedActivity();
        assertOpens(DashboardActivity.class, failure);
        assertTrue(screen.isFinishing());

        // While a registration was started and is not finished, the check drops it and opens the dashboard.
        FragmentActivity again = Robolectric.buildActivity(PluginActivity.class).setup().get();
        OOBERegistrationCheckFragment second = new OOBERegistrationCheckFragment();
        again.getSupportFragmentManager().beginTransaction().add(second, "check").commitNow();
        second.execute();
        assertOpens(DashboardActivity.class, shadowOf(again).getNextStartedActivity());
        assertFalse(OobeManager.getInstance(app).hasPendingState());
    }

    @Test
    public void withoutPermissionAndNumberTheRegistrationAsksForBothFirst() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SilentRegistrationActivity screen = Robolectric.buildActivity(SilentRegistrationActivity.class,
                QuaveVexIntents.OOBE_SILENTREGISTRATION_SCREEN.getIntentObj(app)).setup().get();
        ShadowActivity.IntentForResult guide = Await.startedForResult(screen);
        assertEquals(ConsolidatedPermissionsGuideActivity.class.getName(), guide.intent.getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(screen).receiveResult(guide.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult collect = Await.startedForResult(screen);
        assertEquals(MDNCollectionActivity.class.getName(), collect.intent.getComponent().getClassName());

        // The notice, then the number.
        MDNCollectionActivity mdn = Robolectric.buildActivity(MDNCollectionActivity.class, collect.intent).setup().get();
        mdn.findViewById(R.id.primary_button).performClick();
        Await.until(() -> mdn.findViewById(R.id.mdn_number) != null);
        ((EditText) mdn.findViewById(R.id.mdn_number)).setText("5552223333");
        mdn.findViewById(R.id.primary_button).performClick();
        assertTrue(mdn.isFinishing());
        assertEquals("15552223333", shadowOf(mdn).getResultIntent().getStringExtra("key_collected_mdn"));
        assertEquals("5552223333", VerizonSettings.getInstance(app).getMdn());

        shadowOf(screen).receiveResult(collect.intent, Activity.RESULT_OK, shadowOf(mdn).getResultIntent());
        Await.until(screen::isFinishing);
        assertTrue(received("register", "5552223333"));
        assertTrue(screen.isFinishing());
    }
}
