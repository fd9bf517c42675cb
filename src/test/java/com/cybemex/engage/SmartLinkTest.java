package com.cybemex.engage;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cybemex.stub.EngageApiServer;
import com.zenrivio.activities.SmartLinkActivity;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    private Application app;
    /** One server for the class: the SDK fixes its URLs when it first uses them. */
    private static EngageApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new EngageApiServer();
            Engage.setProxyUrl(server.url());
        }
        server.received.clear();
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.ENGAGE_SDK_API_KEY, "key-1");
        link("https://link.example/scan", "Deeplink").put("deeplink", "app://dashboard/security");
        link("https://link.example/get", "AppStore").put("storeUrl", "https://store.example/app");
        link("https://link.example/web", "Web");
    }

    private JSONObject link(String shortUrl, String action) throws Exception {
        JSONObject link = new JSONObject().put("id", "id-" + action).put("transactionId", "t-" + action)
                .put("shortUrl", shortUrl).put("action", action).put("deeplink", "")
                .put("fallback", "Web").put("fallbackUrl", "https://www.example.com/" + action);
        server.smartLinks.put(shortUrl, link);
        return link;
    }

    /** Opens the link as the system would (a VIEW intent) and returns what the app starts from it within tries. */
    private Intent open(String url, int tries) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        assertEquals(SmartLinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(SmartLinkActivity.class, view).setup();
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void deepLinkOpensItsScreenThroughTheStart() throws Exception {
        Intent started = open("https://link.example/scan", 6000);

        assertEquals("MESSAGING", started.getStringExtra("TRIGGER"));
        assertEquals("security", started.getStringExtra("SCREEN"));
        assertEquals("app://dashboard/security", started.getStringExtra("DEEPLINK"));
        assertEquals("https://link.example/scan", started.getStringExtra("SMARTLINK_URL"));
        assertEquals("https://link.example/scan",
                server.bodies("POST", "/smartlink/v1").get(0).getString("smartLinkUrl"));
    }

    @Test
    public void storeAndWebLinksOpenTheirPages() throws Exception {
        assertEquals(Uri.parse("https://store.example/app"), open("https://link.example/get", 6000).getData());
        assertEquals(Uri.parse("https://www.example.com/Web"), open("https://link.example/web", 6000).getData());
    }

    @Test
    public void unknownLinkOpensNothing() throws Exception {
        assertNull(open("https://link.example/none", 300));
        assertEquals(1, server.bodies("POST", "/smartlink/v1").size());
    }

    @Test
    public void installReferrerWithAPlainPercentSignIsStillTaken() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "source=SmartLink&smartLinkId=sl-2&campaignName=50% off"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Engage.getBroadcastReferrer().startsWith("source=SmartLink&smartLinkId=sl-2&campaignName=50"));
    }

    @Test
    public void installReferrerGivesTheDeferredLinkOnTheFirstRunAndTracksItsClick() throws Exception {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "source%3DSmartLink%26smartLinkId%3Dsl-1%26transactionId%3Dt-1"
                        + "%26deeplink%3Dapp%253A%252F%252Fdashboard%252Fscan%26fallback%3DWeb"));
        shadowOf(Looper.getMainLooper()).idle();
        Engage.init(app, "key-1");
        SmartLink[] delivered = new SmartLink[1];

        new SmartLinkImpl(app).requestSmartLink((link, error) -> delivered[0] = link);

        assertEquals("app://dashboard/scan", delivered[0].getDeeplink());
        for (int i = 0; i < 6000 && server.bodies("POST", "/smartlink/v1/click").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject click = server.bodies("POST", "/smartlink/v1/click").get(0);
        assertEquals("sl-1", click.getString("smartLinkId"));
        assertEquals("AppDeferredDeeplink", click.getString("subLaunchType"));
    }
}
