package com.zenrivio.fragments;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.stub.backend.BackendStubServer;
import com.zenrivio.testing.Await;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.web.BackendConnection;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VZSecureGetSubscriptionFragmentTest {
    private final BackendStubServer backend = new BackendStubServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL,
                "http://127.0.0.1:" + backend.start(0) + "/backend");
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        VerizonSettings.getInstance(app).setMdn("5551230000");
        // The carrier holds a sub type for this number other than the local licence's.
        BackendConnection.post(app, "subscription",
                new JSONObject().put("mdn", "5551230000").put("subType", 7).put("packageId", 77));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void runStep() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VZSecureGetSubscriptionFragment step = new VZSecureGetSubscriptionFragment();
        host.getSupportFragmentManager().beginTransaction().add(step, "subscription").commitNow();
        Await.taskEnd(step, step::execute, () -> false);
    }

    @Test
    public void anActivatedUserHasTheSubscriptionRefreshedAndARenewalResetWhenTheSubTypeDiffers() throws Exception {
        SharedPreferences registration = app.getSharedPreferences("registration", Context.MODE_PRIVATE);
        registration.edit().putBoolean("renewal_flag", true).commit();
        SettingsStore.getInstance(app).putBoolean("accelerator_mode", true);

        // Not activated yet: the carrier is not asked.
        runStep();
        assertEquals(1, backend.getRequests().size());

        registration.edit().putBoolean("activated", true).commit();
        runStep();
        assertEquals(2, backend.getRequests().size());
        assertTrue(backend.getRequests().get(1).contains("5551230000"));
        assertEquals("77", SettingsStore.getInstance(app).getString("subscription_package_id", null));
        assertFalse(registration.getBoolean("renewal_flag", true));
        assertFalse(SettingsStore.getInstance(app).getBoolean("accelerator_mode", true));
    }
}
