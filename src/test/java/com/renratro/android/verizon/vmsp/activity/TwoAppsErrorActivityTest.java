/*
 * Robolectric test that builds the two apps error screen with the old device admin extra set to
 * false. It clicks the first clickable span in the uninstall text and checks that a delete intent
 * for the older package is started.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwoAppsErrorActivityTest
{
    /** With the older program installed, the screen's link uninstalls it. */
    @Test
    public void theLinkUninstallsTheOlderProgram()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Fails early if the application did not install its own settings class, which the screen
        // reads.
        assertTrue(AppSettings.getInstance(app) instanceof VerizonAppPrefs);
        // The extra is false, so this exercises the case where the older program is not a device
        // admin.
        TwoAppsErrorActivity screen = Robolectric.buildActivity(TwoAppsErrorActivity.class,
                new Intent(app, TwoAppsErrorActivity.class).putExtra("old_device_admin_enabled", false)).setup().get();
        TextView text = screen.findViewById(R.id.twoapp_error_uninstall_oldapp_text);
        Spanned spanned = (Spanned) text.getText();
        // The link is a ClickableSpan inside the text rather than a view, so its onClick is called
        // directly. The first span found is taken to be the uninstall link.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.renratro.android.verizon.vmsp", uninstall.getDataString());
    }
}
