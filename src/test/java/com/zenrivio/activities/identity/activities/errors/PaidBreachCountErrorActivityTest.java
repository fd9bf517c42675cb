package com.zenrivio.activities.identity.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.identity.testing.Online;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaidBreachCountErrorActivityTest {

    @Test
    public void aRetriedCountThatFailsAgainShowsTheErrorScreenAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // The identity server is down: the retried breach count fails again.
        PaidBreachCountErrorActivity screen = Robolectric.buildActivity(PaidBreachCountErrorActivity.class, new Intent()
                .putExtra("breach_error_email", "erin@example.org").putExtra("breach_error_code", "503")).setup().get();
        screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
        Intent next = null;
        for (int i = 0; i < 2400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(next);
        assertEquals(PaidBreachCountErrorActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals("erin@example.org", next.getStringExtra("breach_error_email"));
        assertTrue(screen.isFinishing());
    }
}
