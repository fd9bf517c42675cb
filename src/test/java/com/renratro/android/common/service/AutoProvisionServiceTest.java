package com.renratro.android.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.factory.ServiceFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoProvisionServiceTest
{
    /**
     * With a push sender configured and a registration held, auto-provisioning asks for the token,
     * waits for its push, provisions with it and keeps the status and endpoint the server gives.
     */
    @Test
    public void provisionsWithTheTokenFromThePush() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ServiceFactory.getInstance().register(AppConfiguration.class, new AppConfiguration(app, 0)
        {
            @Override
            public String getProperty(String key)
            {
                return "gcm_sender_id".equals(key) ? "sender" : null;
            }
        });
        try (AccountServer server = AccountServer.start())
        {
            server.answer("/core/api/v1/account/provision/auto/",
                    "{\"provisioningStatus\":\"A\",\"autoProvisioningStatus\":\"done\",\"endpointId\":\"ep-1\"}");
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("persistent_server_url", server.getUrl())
                    .putString("phonenumber", "5551234").commit();
            app.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("registration_id", "reg-1").commit();

            Intent intent = new Intent(app, AutoProvisionService.class);
            AutoProvisionService service = Robolectric.buildIntentService(AutoProvisionService.class, intent).create().get();
            Thread run = new Thread(() -> service.onHandleIntent(intent));
            run.start();
            for (int i = 0; i < 600 && server.getRequests().isEmpty(); i++)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertEquals("/core/api/v1/account/provision/auto/token", server.getRequests().get(0).path);
            app.sendBroadcast(new Intent(Actions.AUTH_TOKEN_RECEIVED).putExtra("com.renratro.android.extra.auth.token", "token-1"));
            for (int i = 0; i < 600 && run.isAlive(); i++)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                run.join(100);
            }
            JSONObject provision = new JSONObject(server.getRequests().get(1).body);
            assertEquals("token-1", provision.getString("authToken"));
            AppSettings settings = AppSettings.getInstance(app);
            assertEquals("ep-1", settings.getEndpointId());
            assertEquals("A", settings.getProvisioningStatus());
            assertTrue(settings.isAutoProvisionDone());
        }
    }
}
