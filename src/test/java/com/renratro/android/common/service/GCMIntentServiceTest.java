package com.renratro.android.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.common.receiver.AuthTokenReceiver;
import com.renratro.android.common.receiver.GCMReceiver;
import com.renratro.android.verizon.vmsp.service.PropertyExchangeSyncService;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** A push reaches the push service through the receiver, and runs. */
    private void push(String action)
    {
        shadowOf(app).clearStartedServices();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", action).putExtra("from", "1234");
        new GCMReceiver().onReceive(app, push);
        Intent started = StartedServices.next(app, GCMIntentService.class);
        assertNotNull(started);
        Robolectric.buildIntentService(GCMIntentService.class, started).handleIntent();
    }

    @Test
    public void checkinPushStartsThePropertyExchange()
    {
        push("checkin");
        assertNotNull(StartedServices.next(app, PropertyExchangeSyncService.class));
    }

    @Test
    public void authTokenPushReachesTheAuthTokenReceiver()
    {
        AuthTokenReceiver receiver = new AuthTokenReceiver();
        app.registerReceiver(receiver, new IntentFilter(Actions.ACTION_AUTH_TOKEN_RECEIVED), Application.RECEIVER_NOT_EXPORTED);
        push("{\"authtoken\":\"T-42\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T-42", receiver.receivedAuthToken);
    }
}
