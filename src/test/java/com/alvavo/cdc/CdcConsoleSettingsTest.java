package com.alvavo.cdc;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.alvavo.cdc.ui.CDCSliderActivity;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.cdc.resources.R;
import com.zenrivio.csp.internal.base.environment.EnvironmentConfig;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.CspServiceRecords;
import servers.LocalHttpServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CdcConsoleSettingsTest {

    /** With the settings as shipped, the console opens its page on the CSP stand-in's address with the aff-id/SKU pair's package. */
    @Test
    public void consoleOpensWithTheShippedSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        LocalHttpServer server = new LocalHttpServer(null, new CspServiceRecords("http://127.0.0.1/sd"));
        EnvironmentConfig.setServiceDiscoveryUrl(app, server.url("csp"), true);
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        CdcInitState.getInstance(app).setCspClientId("client-7");
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.CDC_APPLICATION_ID, "cdc-app");

        Activity console = Robolectric.buildActivity(CDCSliderActivity.class,
                QuaveVexIntents.SHOW_CDC_DRAWER.getIntentObj(app)).setup().get();
        WebView web = console.findViewById(R.id.webview);
        for (int i = 0; i < 6000 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.close();

        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://localhost:8095/console.html?clientid=client-7&appId=cdc-app&"));
        assertTrue(page, page.contains("&affid=0-1234&") && page.contains("&pkgid=1234&"));
    }
}
