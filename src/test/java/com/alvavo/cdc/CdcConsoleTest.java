package com.alvavo.cdc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.alvavo.cdc.ui.CDCSliderActivity;
import com.zenrivio.cdc.resources.R;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.MainActivity;
import com.zenrivio.csp.internal.base.environment.EnvironmentConfig;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import servers.CspServiceRecords;
import servers.LocalHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CdcConsoleTest {
    private Application app;
    private CspServiceRecords records;
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppFramework.getInstance(app).waitUntilInitialized();
        records = new CspServiceRecords("http://127.0.0.1/sd");
        server = new LocalHttpServer(null, records);
        EnvironmentConfig.setServiceDiscoveryUrl(app, server.url("csp"), true);
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        CdcInitState.getInstance(app).setCspClientId("client-7");
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.CDC_APPLICATION_ID, "cdc-app");
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED, "0-1234,5678");
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.CDC_PLATFORM_URL, server.url("console?"));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(records.received.toString(), done.getAsBoolean());
    }

    private boolean received(String call, String part) {
        for (String r : records.received) {
            if (r.startsWith("csp/cdc/" + call + " ") && r.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The page's call through its prompt bridge. */
    private static void prompt(WebView web, String operation, String params) throws Exception {
        Class<?> receiverType = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object receiver = Proxy.newProxyInstance(receiverType.getClassLoader(), new Class<?>[]{receiverType},
                (proxy, method, args) -> null);
        JsPromptResult result = ReflectionHelpers.callConstructor(JsPromptResult.class,
                ReflectionHelpers.ClassParameter.from(receiverType, receiver));
        shadowOf(web).getWebChromeClient().onJsPrompt(web, shadowOf(web).getLastLoadedUrl(), operation, params, result);
    }

    @Test
    public void consolePageLoadsAndTalksToTheAppThroughItsBridge() throws Exception {
        Intent show = QuaveVexIntents.SHOW_CDC_DRAWER.getIntentObj(app);
        assertEquals(CDCSliderActivity.class.getName(),
                app.getPackageManager().resolveActivity(show, 0).activityInfo.name);
        Activity console = Robolectric.buildActivity(CDCSliderActivity.class, show).setup().get();
        WebView web = console.findViewById(R.id.webview);

        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(received("subscribe", "CDC_DeviceList") && received("subscribe", "CDC_DeepSecurity"));
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.url("console?clientid=client-7&appId=cdc-app&")));
        assertTrue(page, page.endsWith("&callertype=mms"));

        // A value the page sets reaches the service and comes back to the subscribed page.
        prompt(web, "setdata", "{\"svcName\":\"CDC_DeviceList\",\"value\":\"[\\\"tablet\\\"]\",\"ttl\":60,\"actiontype\":\"set\"}");
        await(() -> "javascript:CDC_DeviceList('[\"tablet\"]')".equals(shadowOf(web).getLastLoadedUrl()));
        prompt(web, "getdata", "{\"svcName\":\"CDC_DeepSecurity\"}");
        await(() -> received("getdata", "CDC_DeepSecurity"));
        prompt(web, "reportevent", "opened");
        await(() -> records.received.toString().contains("opened"));
    }

    @Test
    public void consoleWithoutPageAddressShowsItsErrorPage() throws Exception {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.CDC_PLATFORM_URL, "");
        Activity console = Robolectric.buildActivity(CDCSliderActivity.class,
                QuaveVexIntents.SHOW_CDC_DRAWER.getIntentObj(app)).setup().get();

        await(() -> console.findViewById(R.id.error_page).getVisibility() == View.VISIBLE);
        await(() -> records.received.toString().contains("2010"));
    }

    /** The main screen's drawer tile, for a registered user with the console set up. */
    private Activity mainScreenOpening(String name, int licenceType) {
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED, "true");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();
        CdcInitState.getInstance(app).setCdcInitialized(true);
        ConfigManager.getInstance(app).setLicenseInfo(licenceType, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        Intent intent = new Intent(app, MainActivity.class).putExtra("action", "main." + name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static View drawerTile(Activity main) {
        return main.findViewById(R.id.drawer_handle_arrow);
    }

    @Test
    public void drawerTileShowsForItsLicenceTypesAndOpensTheConsole() throws Exception {
        Activity main = mainScreenOpening("cdc", 3);
        await(() -> records.received.toString().contains("showdevicedrawer"));
        assertTrue(drawerTile(main).isShown());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(QuaveVexIntents.SHOW_CDC_DRAWER.toString(), opened.getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerTileStaysHiddenForOtherLicences() throws Exception {
        Activity main = mainScreenOpening("menu_none", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawerTile(main).isShown());
        assertFalse(records.received.toString().contains("showdevicedrawer"));
    }
}
