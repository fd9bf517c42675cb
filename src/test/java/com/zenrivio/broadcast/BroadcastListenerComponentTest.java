package com.zenrivio.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastListenerComponentTest {
    @Test
    public void componentStartsTheListenerServiceWhichRegistersTheRuntimeReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        new BroadcastListenerComponent(app, null).initialize();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.zenrivio.system.broadcast.listener", started.getAction());

        List<ShadowApplication.Wrapper> before = shadowOf(app).getRegisteredReceivers();
        int known = before.size();
        Robolectric.buildService(MMSSystemBroadcastListencerService.class, started).create();
        List<String> registered = new ArrayList<String>();
        List<ShadowApplication.Wrapper> after = shadowOf(app).getRegisteredReceivers();
        for (ShadowApplication.Wrapper wrapper : after.subList(known, after.size())) {
            registered.add(wrapper.broadcastReceiver.getClass().getSimpleName() + " " + wrapper.intentFilter.countActions()
                    + (wrapper.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) ? " package added" : ""));
        }
        assertEquals("[NetworkChangedReceiver 1, SiteAdvisorReceiver 2 package added, PackageBroadcastReceiver 3 package added]",
                registered.toString());
    }
}
