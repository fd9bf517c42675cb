/*
 * Robolectric test that opens the setup error screen with no extras, clicks its link view, and
 * checks that a view intent for the configured support page address is started.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupErrorActivityTest
{
    /** A device without a plan sees the setup error, whose link opens the configured support page. */
    @Test
    public void theSupportLinkOpensTheSupportPage()
    {
        Application app = RuntimeEnvironment.getApplication();
        SetupErrorActivity screen = Robolectric.buildActivity(SetupErrorActivity.class).setup().get();
        screen.findViewById(R.id.setup_error_url).performClick();
        // The started page is read from the application's record of started activities, then its
        // action and data are compared.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://support.example/setup", page.getDataString());
    }
}
