/*
 * Builds the help screen under a free plan and then a premium plan, and reads its topic list and
 * expandable list directly.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
    /** Help lists the premium topics only with a premium plan, and opens the topic it is launched with. */
    @Test
    public void topicsFollowThePlanAndTheLaunchedTopicIsOpen()
    {
        // The settings singleton is cast to the program's preference type to reach
        // setSubscription. The cast fails if the singleton is of another type.
        VerizonAppPrefs prefs = (VerizonAppPrefs) AppSettings.getInstance(RuntimeEnvironment.getApplication());
        prefs.setSubscription("tmp", "free");
        // launched_help_topic 1 selects the group at index 1, which must be open after setup.
        HelpActivity basic = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra("launched_help_topic", 1)).setup().get();
        assertEquals(2, basic.topics.size());
        assertTrue(basic.listView.isGroupExpanded(1));

        // A new screen is built after the plan change; the free-plan screen is not reused.
        prefs.setSubscription("tmp", "premium");
        assertEquals(5, Robolectric.buildActivity(HelpActivity.class).setup().get().topics.size());
    }
}
