package com.zenrivio.activities.identity.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddEmailErrorActivityTest {

    @Test
    public void aRetriedAddThatFailsAgainShowsTheErrorScreenAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // The identity server is down: the retried add fails again.
        AddEmailErrorActivity screen = Robolectric.buildActivity(AddEmailErrorActivity.class, new Intent()
                .putExtra("add_email_error_code", "503")).setup().get();
        screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
        Intent next = null;
        for (int i = 0; i < 2400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(next);
        assertEquals(AddEmailErrorActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertNotNull(next.getStringExtra("add_email_error_code"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRetriedAddOfAValidEmailAddsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        IdentityStorage.getInstance(app).setCurrentMailAddress("erin@example.org");
        // The identity server is back: the retried add of the email reaches it and succeeds.
        DwsStubServer server = new DwsStubServer(18089);
        server.start();
        try {
            AddEmailErrorActivity screen = Robolectric.buildActivity(AddEmailErrorActivity.class, new Intent()
                    .putExtra("add_email_error_code", "503")).setup().get();
            screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
            for (int i = 0; i < 2400 && screen.getLoadingDialog().isShowing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue(screen.isFinishing());
            assertFalse(IdentityStorage.getInstance(app).getAssetPublicId().isEmpty());
        } finally {
            server.stop();
        }
    }
}
