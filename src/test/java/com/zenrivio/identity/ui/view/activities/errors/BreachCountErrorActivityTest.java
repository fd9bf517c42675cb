package com.zenrivio.identity.ui.view.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quavevex.suite.R;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.testing.Started;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The breach count error screen, with the identity server down. */
@RunWith(RobolectricTestRunner.class)
public class BreachCountErrorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Online.set(app);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    @Test
    public void aRetryThatFailsAgainShowsTheErrorScreenAgain() throws Exception {
        BreachCountErrorActivity screen = Robolectric.buildActivity(BreachCountErrorActivity.class, new Intent()
                .putExtra("breach_error_email", "erin@example.org").putExtra("breach_error_code", "503")).setup().get();
        screen.findViewById(R.id.idtp_enroll_retry).performClick();
        Intent next = Started.nextStarted(app);
        assertEquals("com.zenrivio.identity.breach.count.error", next.getAction());
        assertEquals("erin@example.org", next.getStringExtra("breach_error_email"));
        assertTrue(screen.isFinishing());

        // Retried once more, the failure shows the error screen once, not once per retry.
        screen.findViewById(R.id.idtp_enroll_retry).performClick();
        assertEquals("com.zenrivio.identity.breach.count.error", Started.nextStarted(app).getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anErrorCodeWithAPercentSignIsShownAsItIs() {
        BreachCountErrorActivity screen = Robolectric.buildActivity(BreachCountErrorActivity.class, new Intent()
                .putExtra("breach_error_email", "erin@example.org").putExtra("breach_error_code", "50% off")).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.error_code)).getText().toString().endsWith("50% off"));
    }
}
