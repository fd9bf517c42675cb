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
public class RemoveEmailErrorActivityTest {

    @Test
    public void aRetriedRemovalThatFailsAgainShowsTheErrorScreenForTheSameEmail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        // The identity server is down: the retried removal fails again.
        RemoveEmailErrorActivity screen = Robolectric.buildActivity(RemoveEmailErrorActivity.class, new Intent()
                .putExtra("remove_email", "erin@example.org").putExtra("remove_email_assetId", "a1")
                .putExtra("remove_email_error_code", "503")).setup().get();
        screen.findViewById(com.quavevex.suite.R.id.idtp_enroll_retry).performClick();
        Intent next = null;
        for (int i = 0; i < 2400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(next);
        assertEquals(RemoveEmailErrorActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals("erin@example.org", next.getStringExtra("remove_email"));
        assertEquals("a1", next.getStringExtra("remove_email_assetId"));
        assertTrue(screen.isFinishing());
    }
}
