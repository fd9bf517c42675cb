package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.stub.AccountServer;
import com.renratro.android.verizon.vmsp.activity.provision.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher hands over to the splash, whose launch check with the account server picks the next screen. */
    private Intent launch(AccountServer server) throws InterruptedException
    {
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("persistent_server_url", server.getUrl()).putString("phonenumber", "5551234567").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent next = null;
        for (int i = 0; i < 1200 && next == null; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** A free plan named by the server leads to the welcome screen (terms, then activation). */
    @Test
    public void freePlanLeadsToTheWelcomeScreen() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            server.answer("/core/api/v1/enrollment",
                    "{\"products\":[{\"name\":\"tmp\",\"featureCode\":\"tmp\",\"enrollmentStatus\":\"free\"}]}");
            assertEquals(WelcomeScreenActivity.class.getName(), launch(server).getComponent().getClassName());
            assertEquals("/core/api/v1/enrollment", server.getRequests().get(0).path);
        }
    }

    /** No product from the server: no subscription, so setup stops at the setup error screen. */
    @Test
    public void noProductLeadsToTheSetupError() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            assertEquals(SetupErrorActivity.class.getName(), launch(server).getComponent().getClassName());
        }
    }

    /** A suspended account (the server's error text) shows that text on the account-suspended screen. */
    @Test
    public void serverErrorShowsTheAccountSuspendedScreen() throws Exception
    {
        try (AccountServer server = AccountServer.start())
        {
            server.answer("/core/api/v1/enrollment", "{\"errorMessage\":\"Account suspended\"}");
            Intent next = launch(server);
            assertEquals(AccountSuspendedError.class.getName(), next.getComponent().getClassName());
            assertEquals("Account suspended", next.getStringExtra("ErrorMessage"));
        }
    }

    /** A phone permission request that the system cancels (no results) leaves the splash waiting instead of crashing it. */
    @Test
    public void cancelledPhonePermissionRequestKeepsTheSplash()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onRequestPermissionsResult(1111, new String[0], new int[0]);
    }
}
