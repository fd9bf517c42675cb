package com.renratro.android.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.verizon.vmsp.service.PropertyExchangeSyncService;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Once the network is there, a changed phone number is reported through the property exchange. */
    @Test
    public void phoneNumberChangeRunsThePropertyExchange()
    {
        shadowOf(app).clearStartedServices();
        Robolectric.buildIntentService(PhoneNumberChangeService.class, new Intent(app, PhoneNumberChangeService.class)).handleIntent();
        assertNotNull(StartedServices.next(app, PropertyExchangeSyncService.class));
    }

    /** The partner brand id comes from the account server's preferences when the configuration asks for it. */
    @Test
    public void accountPreferencesGiveThePartnerBrandId() throws Exception
    {
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return "EnablePartnerBrandIdFromAgent".equals(key) ? Boolean.TRUE : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        try (AccountServer server = AccountServer.start())
        {
            server.answer("/core/api/v1/account/preferences", "{\"additionalPreferences\":{\"GE-Client-Name\":\"PartnerOne\"}}");
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("persistent_server_url", server.getUrl()).commit();
            Robolectric.buildIntentService(AccountPreferencesService.class, new Intent(app, AccountPreferencesService.class)).create().handleIntent();
            assertEquals("PartnerOne", AppSettings.getInstance(app).getPartnerBrandId());
        }
    }
}
