/*
 * Opens the provisioning error screen with an error code extra. It checks the title and button
 * shown, and that the button finishes the screen with a result code.
 */
package com.renratro.android.common.ui.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisionErrorActivityTest
{
    /** "Account exists" offers the returning-user way back to the welcome screen. */
    @Test
    public void accountExistsLeadsBackToWelcome()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Error code 40001 goes in the screen's error extra; the screen chooses its title and
        // button text from it.
        ProvisionErrorActivity screen = Robolectric.buildActivity(ProvisionErrorActivity.class,
                new Intent(app, ProvisionErrorActivity.class).putExtra("com.renratro.android.common.ui.v1.prov.error", 40001)).setup().get();
        assertEquals(app.getString(R.string.prov_error_account_exists_title),
                ((TextView) screen.findViewById(R.id.error_title)).getText().toString());
        Button welcome = screen.findViewById(R.id.button_welcome);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(app.getString(R.string.prov_error_btn_return_user), welcome.getText().toString());
        welcome.performClick();
        // The click must set result code 1001 and finish the screen, so the code goes back to
        // whatever started it for a result.
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
