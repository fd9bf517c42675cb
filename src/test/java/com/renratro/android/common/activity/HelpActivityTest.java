/*
 * Drives the help screen by clicking its entries and building each next screen from the start
 * intent the click recorded, then checks what that screen shows.
 */
package com.renratro.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
    /** Help lists its topics; a topic opens its details page, "About" the about screen with the web site. */
    @Test
    public void topicsOpenTheirDetailsAndAbout()
    {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its views exist and
        // their click listeners are attached before findViewById and performClick are used.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.help_security).performClick();
        // Robolectric does not launch activities; the click only records the intent on the
        // application shadow, so the details screen is built from it, with whatever extras the
        // click put in.
        Intent topic = shadowOf(app).getNextStartedActivity();
        HelpDetailsActivity details = Robolectric.buildActivity(HelpDetailsActivity.class, topic).setup().get();
        assertEquals(app.getString(R.string.help_screen_security),
                ((TextView) details.findViewById(R.id.help_details_title)).getText().toString());

        help.findViewById(R.id.help_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("https://www.example.com/security", ((TextView) about.findViewById(R.id.url)).getText().toString());
    }
}
