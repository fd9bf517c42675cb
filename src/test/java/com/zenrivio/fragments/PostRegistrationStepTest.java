package com.zenrivio.fragments;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.activities.PostRegistrationDelegateActivity;
import com.zenrivio.activities.VZWSplashActivity;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.stub.backend.BackendStubServer;
import com.zenrivio.testing.Await;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.web.BackendConnection;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import org.json.JSONObject;
import org.junit.After;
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

/** The splash chain's post-registration step (PostRegistrationFragment with the upgrade flow). */
@RunWith(RobolectricTestRunner.class)
public class PostRegistrationStepTest {
    private final BackendStubServer backend = new BackendStubServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        com.zenrivio.verizon.upgrade.GracePeriodConfig.setEnabled(app, true);
        // The phone permission was granted and the device activated before (the flag the manual
        // activation writes), so the splash's permission and registration check steps pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_PHONE_NUMBERS);
        RegistrationStorage.getInstance(app).setActivated(true);
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + backend.start(0) + "/backend");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private VZWSplashActivity startSplash() throws Exception {
        return Await.splashChain(VZWSplashActivity.class, QuaveVexIntents.SHOW_SPLASH.getIntentObj(app));
    }

    private void assertDashboardNext(VZWSplashActivity splash) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("mcafee.vzwmms.intent.action.dashboard", next.getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anActivatedUserIsCheckedForEligibilityOnceAndWithoutCatalogItemsGoesOn() throws Exception {
        // Activated only as the activation records it (setUp), after an app update: the step
        // takes the activated path, not the upgrade offer.
        VerizonSettings.getInstance(app).setUpgradeHandled(false);
        VerizonSettings.getInstance(app).setUpgradeDetected(true);
        VerizonSettings.getInstance(app).setMdn("5551230000");
        BackendConnection.post(app, "register", new JSONObject().put("email", "a@example.com").put("msisdn", "5551230000"));

        assertDashboardNext(startSplash());
        assertFalse(SettingsStore.getInstance(app).isUpgradePurchasePending());
        assertTrue(VerizonSettings.getInstance(app).getEligibilityStatus());
        assertFalse(VerizonSettings.getInstance(app).isCatalogAvailable());

        assertDashboardNext(startSplash());
        int checks = 0;
        for (String request : backend.getRequests()) {
            checks += request.startsWith("/backend/eligibility ") ? 1 : 0;
        }
        assertEquals(1, checks);
    }

    @Test
    public void anEligibleUserGetsTheCatalogOfTheOfferedItemsAndActivateCreatesTheSubscription() throws Exception {
        VerizonSettings.getInstance(app).setMdn("5551230000");
        BackendConnection.post(app, "register", new JSONObject().put("email", "a@example.com").put("msisdn", "5551230000"));
        backend.offerItem(new JSONObject().put("ITEM_ID", "1").put("CONTENT_ID", "line_pkg")
                .put("SUBSCRIPTION_LEVEL", "LINELEVEL").put("ACTUAL_PRICE", 4.99));

        VZWSplashActivity splash = startSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent catalogIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(QuaveVexIntents.POST_REGISTRATION_ACTIVITY.toString(), catalogIntent.getAction());
        assertTrue(splash.isFinishing());
        assertTrue(VerizonSettings.getInstance(app).isCatalogAvailable());

        PostRegistrationDelegateActivity host = Robolectric.buildActivity(PostRegistrationDelegateActivity.class,
                catalogIntent).setup().get();
        ViewGroup items = host.findViewById(R.id.catalog_items_container);
        Await.until(() -> items.getChildCount() > 0);
        assertEquals(2, items.getChildCount());
        TextView first = items.getChildAt(0).findViewById(R.id.sub_title);
        assertEquals(app.getString(R.string.line_level, app.getString(R.string.app_name)), first.getText().toString());

        // Activate buys the preselected first item from the carrier.
        host.findViewById(R.id.activate).performClick();
        Await.until(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(QuaveVexIntents.IDENTITY_ENROLL_SUBSCRIPTION_ACTIVITY.toString(), next.getAction());
        assertEquals(app.getString(R.string.registration), next.getStringExtra(app.getString(R.string.last_trigger_action)));
        boolean created = false;
        for (String request : backend.getRequests()) {
            created |= request.startsWith("/backend/subscription ") && request.contains("line_pkg");
        }
        assertTrue(created);
    }

    @Test
    public void theIdentityStepClearsTheStoredEnrolmentOfAUserWithoutIdentityAndGoesOn() throws Exception {
        IdentityStorage identity = IdentityStorage.getInstance(app);
        identity.setIdtpStatus(2);
        identity.setEnrolledEmail("old@example.com");

        assertDashboardNext(startSplash());
        assertEquals(0, identity.getIdtpStatus());
        assertEquals("", identity.getEnrolledEmail());
    }
}
