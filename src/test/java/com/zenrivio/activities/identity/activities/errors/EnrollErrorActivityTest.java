package com.zenrivio.activities.identity.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quavevex.suite.R;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.testing.Started;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class EnrollErrorActivityTest {
    private DwsStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\"}]"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent retry(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.idtp_enroll_retry).performClick();
        Intent next = Started.nextScreen(app);
        assertTrue(activity.isFinishing());
        return next;
    }

    @Test
    public void retryingTheEnrolmentOrTheCountOpensTheBreachResult() throws Exception {
        IdentityStorage.getInstance(app).setCurrentMailAddress("ann@example.org");
        EnrollErrorActivity enroll = Robolectric.buildActivity(EnrollErrorActivity.class,
                new Intent().putExtra("enroll_error_code", "503")).setup().get();
        assertTrue(((TextView) enroll.findViewById(R.id.error_code)).getText().toString().contains("503"));
        assertEquals("com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity",
                retry(enroll).getComponent().getClassName());
        assertEquals(1, IdentityStorage.getInstance(app).getBreachCount());

        PaidBreachCountErrorActivity count = Robolectric.buildActivity(PaidBreachCountErrorActivity.class,
                new Intent().putExtra("breach_error_email", "ann@example.org")).setup().get();
        assertEquals("com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity",
                retry(count).getComponent().getClassName());

        // Retried twice on a failing server (each failure shows the error screen again), then on a
        // working one, the count opens the breach result once.
        server.stop();
        count = Robolectric.buildActivity(PaidBreachCountErrorActivity.class,
                new Intent().putExtra("breach_error_email", "ann@example.org")).setup().get();
        for (int retries = 0; retries < 2; retries++) {
            count.findViewById(R.id.idtp_enroll_retry).performClick();
            Intent again = Started.nextStarted(app);
            assertEquals(PaidBreachCountErrorActivity.class.getName(),
                    app.getPackageManager().resolveActivity(again, 0).activityInfo.name);
        }
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\"}]"));
        server.start();
        assertEquals("com.zenrivio.activities.identity.activities.DarkWebPaidScanBreachActivity",
                retry(count).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
