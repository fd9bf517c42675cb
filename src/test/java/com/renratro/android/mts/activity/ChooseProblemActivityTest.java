/*
 * Clicks problem entries, builds the tips screens from the recorded start intents, and checks the
 * header shown and the settings intent a battery tip starts.
 */
package com.renratro.android.mts.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.renratro.android.mts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseProblemActivityTest
{
    /** A chosen problem opens its tips: freezing -> the freezing tips; battery -> battery tips and their settings. */
    @Test
    public void problemsOpenTheirTips()
    {
        Application app = RuntimeEnvironment.getApplication();
        ChooseProblemActivity choose = Robolectric.buildActivity(ChooseProblemActivity.class).setup().get();
        choose.findViewById(R.id.device_freezing_layout).performClick();
        Intent tipsIntent = shadowOf(app).getNextStartedActivity();
        // The freezing entry is told apart by its intent action; the tips screen is built from
        // that intent and must show the freezing header.
        assertEquals("com.renratro.mts.ui.DEVICE_IS_FREEZING", tipsIntent.getAction());
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, tipsIntent).setup().get();
        assertEquals(app.getString(R.string.device_is_freezing_header), ((TextView) tips.findViewById(R.id.tips_header)).getText().toString());

        // For battery, the click goes to the arrow icon inside the entry, not to the entry layout.
        choose.findViewById(R.id.battery_dies_quickly_layout).findViewById(R.id.problem_next_icon).performClick();
        BatteryTipsActivity battery = Robolectric.buildActivity(BatteryTipsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        battery.findViewById(R.id.wifi_settings).performClick();
        // The Wi-Fi tip starts the system Wi-Fi settings action, which Robolectric only records.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
