/*
 * Robolectric tests for the email submit screen of the dark-web scan, run against a local
 * DwsStubServer that holds two breach records for one email. submit() builds the screen from the
 * catalog, types an email and presses the check button. resultOf() then takes the next started
 * screen and asserts that the submitting activity finished. The license stored in ConfigManager
 * decides the outcome: with the default license the scan only counts breaches, and with the
 * premium license set in the tests the email is also enrolled. tearDown() resets the license so
 * each test starts from the default one.
 */
package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.testing.Started;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class IdentitySubscriptionEnrollActivityTest {
    /**
     * A new stub server is started before every test and stopped after it, always on port 18089.
     */
    private DwsStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        // Two records share one value, so a scan of that email is expected to report a breach
        // count of 2.
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\"},"
                + "{\"value\":\"ann@example.org\",\"breachRefId\":\"b2\",\"site\":\"apps.example\"}]"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Online.set is called after the server starts so the app treats the network as available
        // when the screens make their calls.
        Online.set(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // The license is reset to all zeros and false, so a premium license set in one test cannot
        // carry over into the next.
        ConfigManager.getInstance(app).setLicenseInfo(0, 0L, 0L, false);
    }

    /**
     * The screen is opened with "isFromCatalog" set to true. The second test checks that this
     * extra is passed on to the paid result screen.
     */
    private Intent submit(String email) throws InterruptedException {
        IdentitySubscriptionEnrollActivity activity = Robolectric.buildActivity(IdentitySubscriptionEnrollActivity.class,
                new Intent().putExtra("isFromCatalog", true)).setup().get();
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        activity.findViewById(R.id.btnLetsCheck).performClick();
        return resultOf(activity);
    }

    /**
     * Started.nextScreen returns the next intent the app starts. The activity must be finishing,
     * so the form is not left on the back stack.
     */
    private Intent resultOf(Activity activity) throws InterruptedException {
        Intent next = Started.nextScreen(app);
        assertTrue(activity.isFinishing());
        return next;
    }

    @Test
    public void aBasicUserGetsTheOneTimeCountAndAPremiumUserIsEnrolled() throws Exception {
        IdentityStorage storage = IdentityStorage.getInstance(app);
        // With the default license the same email leads to the basic result screen. The email is
        // stored as the basic scan email, not as the primary one.
        assertEquals("com.zenrivio.activities.identity.activities.BasicDarkWebBreachFoundActivity",
                submit("ann@example.org").getComponent().getClassName());
        assertEquals("ann@example.org", storage.getBasicScanEmail());
        assertEquals(2, storage.getBreachCount());
        // The primary email stays empty, which shows the basic scan did not enrol the address.
        assertEquals("", storage.getPrimaryEmail());

        // After this license change, the same submit enrols the email and opens the paid result
        // screen instead.
        ConfigManager.getInstance(app).setLicenseInfo(1, Long.MAX_VALUE, 1000L, true);
        Intent paid = submit("ann@example.org");
        assertEquals("com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity",
                paid.getComponent().getClassName());
        assertTrue(paid.getBooleanExtra("isFromCatalog", false));
        assertEquals("ann@example.org", storage.getPrimaryEmail());
        assertTrue(storage.isEnrolled());
        // The count is still 2 because the enrolment call sees the same two stub records.
        assertEquals(2, storage.getBreachCount());

        // The result screen shows the count; with an enrolled email, Continue lists the breaches.
        DarkWebPaidScanBreachActivity result = Robolectric.buildActivity(DarkWebPaidScanBreachActivity.class, paid).setup().get();
        // The result screen takes the count from the intent it was given and renders it as "2
        // breaches found".
        assertEquals("2 breaches found", ((TextView) result.findViewById(R.id.scanResultCount)).getText().toString());
        result.findViewById(R.id.scanResultContinue).performClick();
        assertEquals(QuaveVexIntents.IDENTITY_OVERVIEW_ACTIVITY.toString(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void afterAnUpgradeTheScannedEmailIsEnrolled() throws Exception {
        IdentityStorage storage = IdentityStorage.getInstance(app);
        // Only the basic scan email is stored, so the enrol button must take the address from it
        // rather than from any input field.
        storage.setBasicScanEmail("ann@example.org");
        ConfigManager.getInstance(app).setLicenseInfo(1, Long.MAX_VALUE, 1000L, true);
        BasicScanPostUpgradeEnrollActivity activity = Robolectric.buildActivity(BasicScanPostUpgradeEnrollActivity.class,
                new Intent().putExtra("isAccountLevel", true)).setup().get();
        // With "isAccountLevel" set to true, the title uses the basic_scan_post_upgrade_al string.
        assertEquals(app.getString(R.string.basic_scan_post_upgrade_al),
                ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        activity.findViewById(R.id.enrollButton).performClick();
        assertEquals("com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity",
                resultOf(activity).getComponent().getClassName());
        assertEquals("ann@example.org", storage.getPrimaryEmail());
        assertEquals(2, storage.getBreachCount());
    }
}
