package com.zenrivio.dynamicbranding;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPReferrerHandlerTest {

    @Test
    public void theInstallReferrerIsKeptAndItsContentOverridesTheBranding() {
        Context app = RuntimeEnvironment.getApplication();
        GPReferrerHandler handler = Robolectric.buildService(GPReferrerHandler.class).create().get();
        handler.onHandleWork(new Intent().putExtra("referrer",
                "utm_source%3Dpartner%26utm_medium%3Dsms%26utm_campaign%3DSpring-Share-1"));
        ConfigFile referrer = (ConfigFile) new ConfigStorage(app).getStorage("branding.referrer");
        assertEquals("Spring-Share-1", referrer.getString("campaign_name", null));
        assertEquals("partner", referrer.getString("utm_source", null));
        assertEquals("sms", referrer.getString("utm_medium", null));

        // utm_content replaces the kept branding with its own values
        handler.onHandleWork(new Intent().putExtra("referrer",
                "utm_source=store&utm_content=%7B%22bid%22%3A%22b-7%22%7D"));
        assertEquals("b-7", referrer.getString("bid", null));
        assertEquals("store", referrer.getString("utm_source", null));
        assertEquals("", referrer.getString("campaign_name", null));
    }

    @Test
    public void aPlainTextUtmContentStillKeepsTheCampaign() {
        Robolectric.buildService(GPReferrerHandler.class).create().get().onHandleWork(new Intent()
                .putExtra("referrer", "utm_source=partner&utm_campaign=Autumn-Share-2&utm_content=banner"));
        ConfigFile referrer = (ConfigFile) new ConfigStorage(RuntimeEnvironment.getApplication())
                .getStorage("branding.referrer");
        assertEquals("Autumn-Share-2", referrer.getString("campaign_name", null));
    }
}
