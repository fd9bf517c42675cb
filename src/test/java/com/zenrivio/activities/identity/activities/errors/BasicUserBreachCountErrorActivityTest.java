package com.zenrivio.activities.identity.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quavevex.suite.R;
import com.zenrivio.activities.identity.activities.IdentitySubscriptionEnrollActivity;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.testing.Started;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class BasicUserBreachCountErrorActivityTest {
    private DwsStubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void aFailedBasicScanOpensTheBasicErrorScreenWhoseRetryShowsTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // The identity servers are down: the basic user's one-time count fails.
        IdentitySubscriptionEnrollActivity enroll = Robolectric.buildActivity(IdentitySubscriptionEnrollActivity.class,
                new Intent().putExtra("isFromCatalog", true)).setup().get();
        ((EditText) enroll.findViewById(R.id.etEmail)).setText("ann@example.org");
        enroll.findViewById(R.id.btnLetsCheck).performClick();
        Intent error = null;
        for (int i = 0; i < 2400 && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            error = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertEquals(BasicUserBreachCountErrorActivity.class.getName(),
                app.getPackageManager().resolveActivity(error, 0).activityInfo.name);

        BasicUserBreachCountErrorActivity screen = Robolectric.buildActivity(BasicUserBreachCountErrorActivity.class, error)
                .setup().get();
        TextView code = screen.findViewById(R.id.error_code);
        for (int i = 0; i < 2400 && !code.getText().toString().contains("0"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(code.getText().toString().contains("0"));

        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\"}]"));
        server.start();
        screen.findViewById(R.id.idtp_enroll_retry).performClick();
        assertEquals("com.zenrivio.activities.identity.activities.BasicDarkWebBreachFoundActivity",
                Started.nextScreen(app).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(1, IdentityStorage.getInstance(app).getBreachCount());
    }
}
