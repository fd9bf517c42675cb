/*
 * Tests which error code BreachesErrorActivity shows, and that retry closes it as cancelled. An
 * error code is stored first, and an intent with a different code then overrides it. The stored
 * code is shown when the intent has no code.
 */
package com.zenrivio.activities.identity.activities.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quavevex.suite.R;
import com.zenrivio.identity.utils.storage.IdentityStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreachesErrorActivityTest {

    @Test
    public void showsTheBreachErrorCodeFromTheIntentElseTheStoredOneAndRetryCloses() {
        // The stored "500" is what the screen falls back to when the intent has no
        // "breach_error_code" extra.
        IdentityStorage.getInstance(RuntimeEnvironment.getApplication()).setBreachErrorCode("500");
        // The intent extra "503" wins over the stored "500".
        ActivityController<BreachesErrorActivity> fromIntent = Robolectric.buildActivity(BreachesErrorActivity.class,
                new Intent().putExtra("breach_error_code", "503")).setup();
        TextView code = fromIntent.get().findViewById(R.id.error_code);
        assertTrue(code.getText().toString().contains("503"));

        // The empty intent has no code, so the screen reads the stored one.
        BreachesErrorActivity stored = Robolectric.buildActivity(BreachesErrorActivity.class, new Intent()).setup().get();
        assertTrue(((TextView) stored.findViewById(R.id.error_code)).getText().toString().contains("500"));

        stored.findViewById(R.id.idtp_enroll_retry).performClick();
        assertTrue(stored.isFinishing());
        // Retry finishes the screen with RESULT_CANCELED and starts no scan of its own.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stored).getResultCode());
    }
}
