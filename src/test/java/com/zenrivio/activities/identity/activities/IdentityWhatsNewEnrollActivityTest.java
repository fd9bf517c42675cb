/*
 * Checks that the enrol intent sent after registration resolves to the "what's new" enrol screen,
 * and that enrolling from it records the email's breaches. The test seeds a stub server with one
 * breach record, a premium license and flow status 2. It then builds the same intent that the
 * splash's identity step would send, with the email and the registration trigger as extras.
 */
package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.testing.Started;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class IdentityWhatsNewEnrollActivityTest {
    private DwsStubServer server;
    /**
     * The application is read when the test class is instantiated, which Robolectric does after it
     * has set up the environment for the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Unlike the other stub-backed tests, this class starts its server inside the test, and
     * tearDown stops it and resets the license to all zeros.
     */
    @After
    public void tearDown() {
        server.stop();
        ConfigManager.getInstance(app).setLicenseInfo(0, 0L, 0L, false);
    }

    @Test
    public void afterRegistrationAnEnrolledEmailIsOfferedAndItsBreachesCounted() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\"}]"));
        server.start();
        Online.set(app);
        // A premium user (no basic scan) whose status the splash's identity step stored, and what it sends.
        ConfigManager.getInstance(app).setLicenseInfo(1, Long.MAX_VALUE, 1000L, true);
        // Flow status 2 is part of the stored state that the splash step would leave for a premium
        // user.
        IdentityStorage.getInstance(app).setFlowStatus(2);
        // The registration value is stored under a key that is itself a string resource, so both
        // the key and the value come from app strings.
        Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(app)
                .putExtra("whats_new_email", "ann@example.org")
                .putExtra(app.getString(R.string.last_trigger_action), app.getString(R.string.registration));
        // The package manager must resolve the generic enrol action to
        // IdentityWhatsNewEnrollActivity, not to another handler of IDENTITY_ENROLL_ACTIVITY.
        assertEquals(IdentityWhatsNewEnrollActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        IdentityWhatsNewEnrollActivity screen = Robolectric.buildActivity(IdentityWhatsNewEnrollActivity.class, intent)
                .setup().get();
        assertEquals("ann@example.org", ((TextView) screen.findViewById(R.id.emailText)).getText().toString());
        View enroll = screen.findViewById(R.id.enrollButton);
        assertEquals(View.VISIBLE, enroll.getVisibility());
        enroll.performClick();
        // Enrolling opens the paid breach result, and the screen finishes.
        assertEquals(DarkWebPaidScanBreachActivity.class.getName(), Started.nextScreen(app).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The single stub record gives a count of 1, stored together with the email that was
        // scanned.
        assertEquals(1, IdentityStorage.getInstance(app).getBreachCount());
        assertEquals("ann@example.org", IdentityStorage.getInstance(app).getBreachEmail());
    }
}
