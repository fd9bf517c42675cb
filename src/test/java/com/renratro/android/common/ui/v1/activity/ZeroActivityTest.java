package com.renratro.android.common.ui.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.verizon.vmsp.activity.MainActivity;
import com.renratro.android.verizon.vmsp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ZeroActivityTest
{
    private static final String NEXT = "com.renratro.android.extra.intent.extra.next.activity.intent";

    /** The launcher's launch and exit broadcasts are taken from this app alone. */
    @Test
    public void launchReceiverTakesNoOtherAppsBroadcasts()
    {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).create();
        int flags = -1;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
        {
            if (wrapper.intentFilter.hasAction("com.renratro.android.common.activity.zero.action.launch"))
            {
                flags = wrapper.flags;
            }
        }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
    }

    /** The launcher starts a next screen of this app, but the splash instead of another app's screen. */
    @Test
    public void startsOnlyItsOwnNextScreen()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent own = new Intent(app, SplashActivity.class).putExtra("from", "notification");
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(NEXT, own)).create();
        assertEquals("notification", shadowOf(app).getNextStartedActivity().getStringExtra("from"));
        while (shadowOf(app).getNextStartedActivity() != null)
        {
            // the screens the first launcher's start opened
        }

        Intent other = new Intent().setClassName("com.example.other", "com.example.other.Screen");
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(NEXT, other)).create();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
