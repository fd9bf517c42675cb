/*
 * Checks the about screen with the automation setting on: the version line, a visible send-data
 * control, and a click that broadcasts to the report-sending scheduler receiver. A one-key
 * configuration provider replaces all others for this test. The @After method clears the providers
 * again, so this provider does not remain in the configuration manager after the test.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renratro.android.pss.receiver.ReportSendingSchedulerBroadcastReceiver;
import com.renratro.android.verizon.vms.R;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest
{
    @After
    public void clearConfiguration()
    {
        ConfigurationManager.getInstance().clearProviders();
    }

    /** About shows the program's version; with the automation setting on, it offers send data, which sends the kept support data now. */
    @Test
    public void sendDataSendsTheKeptSupportData()
    {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            // Only this exact key gives a value, Boolean.TRUE; every other key gives null.
            @Override public Object get(String key) { return "EnableSettingsForAutomation".equals(key) ? Boolean.TRUE : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The text is the label resource followed by a space and the version of the test build.
        assertEquals(about.getString(R.string.about_version) + " 1.0",
                ((TextView) about.findViewById(R.id.about_version_textview)).getText().toString());
        View sendData = about.findViewById(R.id.senddata);
        assertEquals(View.VISIBLE, sendData.getVisibility());
        sendData.performClick();
        // The last broadcast sent is taken as the one from the click, and earlier ones are
        // ignored. An empty list fails here with index -1.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The broadcast is explicit: its component names the scheduler receiver.
        assertEquals(ReportSendingSchedulerBroadcastReceiver.class.getName(), sent.getComponent().getClassName());
    }
}
