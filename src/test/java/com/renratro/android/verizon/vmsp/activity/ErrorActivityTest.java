/*
 * Opens the error screen with the airplane-mode message and both settings extras set. It then
 * checks the shown text, the retry button and what OK starts.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest
{
    /** The splash's airplane-mode error shows its message and OK leads to the airplane-mode settings. */
    @Test
    public void airplaneModeErrorLeadsToItsSettings()
    {
        Application app = RuntimeEnvironment.getApplication();
        // ErrorMessage is shown as given. data_settings and airplane_settings are both true, and
        // the OK check expects the airplane-mode settings rather than data settings.
        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, new Intent(app, ErrorActivity.class)
                .putExtra("ErrorMessage", app.getString(R.string.splash_screen_progress_airplane_mode))
                .putExtra("data_settings", true).putExtra("airplane_settings", true)).setup().get();
        assertEquals(app.getString(R.string.splash_screen_progress_airplane_mode),
                ((TextView) screen.findViewById(R.id.textview_error_message)).getText().toString());
        // Retry must be GONE, taking no space, rather than merely invisible.
        assertEquals(View.GONE, screen.findViewById(R.id.Button_retry).getVisibility());
        screen.findViewById(R.id.button_ok).performClick();
        // Only the action of the started intent is checked; it has no component to compare.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
