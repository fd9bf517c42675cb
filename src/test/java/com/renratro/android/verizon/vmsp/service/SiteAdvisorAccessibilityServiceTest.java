package com.renratro.android.verizon.vmsp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.stub.ReputationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SiteAdvisorAccessibilityServiceTest
{
    private static final String BAD = "http://bad.example/page";
    // another URL: the last URL checked is kept for the whole process
    private static final String PHISHING = "http://phishing.example/login";
    private static final String UNCHECKED = "http://unchecked.example/";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The browser's address bar showing the URL, as the accessibility framework reports it. */
    private static AccessibilityEvent addressBar(String url)
    {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setViewIdResourceName("com.android.chrome:id/url_bar");
        node.addAction(AccessibilityNodeInfo.ACTION_FOCUS);
        node.setText(url);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(node);
        return event;
    }

    private SiteAdvisorAccessibilityService service(String catalogUrl, boolean signed)
    {
        app.getSharedPreferences("app_catalog", Context.MODE_PRIVATE).edit().putString("catalog_url", catalogUrl)
                .putString("catalog_key", signed ? "k" : null).putString("catalog_signature", signed ? "s" : null)
                .putBoolean("safe_browsing_enabled", true).commit();
        SiteAdvisorAccessibilityService service = Robolectric.buildService(SiteAdvisorAccessibilityService.class).create().get();
        service.onServiceConnected();
        return service;
    }

    private Intent waitForBrowser() throws InterruptedException
    {
        for (int i = 0; i < 1200; i++)
        {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null)
            {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void aMalwareSiteInTheAddressBarSendsTheBrowserToTheWarningPage() throws Exception
    {
        try (ReputationServer server = ReputationServer.start())
        {
            server.put(BAD, "malware");
            service(server.getUrl(), true).onAccessibilityEvent(addressBar(BAD));

            Intent browser = waitForBrowser();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            Uri warning = browser.getData();
            assertTrue(warning.toString(), warning.toString().startsWith("https://warning.example/mprot2.html?threat=malware&"));
            assertEquals(BAD, new String(Base64.decode(warning.getQueryParameter("lksu"), Base64.URL_SAFE), "UTF-8"));
            assertEquals("sablkv2", warning.getQueryParameter("vascheme"));
        }
    }

    /** The server's answer to the property exchange turns safe browsing on: the address bar is then checked. */
    @Test
    public void theServersAnswerTurnsSafeBrowsingOn() throws Exception
    {
        try (AccountServer account = AccountServer.start(); ReputationServer sites = ReputationServer.start())
        {
            account.answer("/core/api/v1/properties", "{\"properties\":{\"security_safe_browser\":\"1\"}}");
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("persistent_server_url", account.getUrl()).commit();
            AppCatalogPrefs.getInstance(app).setCatalogUrl(sites.getUrl());
            sites.put(PHISHING, "phishing");
            Robolectric.buildService(PropertyExchangeSyncService.class).create().startCommand(0, 1);
            for (int i = 0; i < 1200 && !AppCatalogPrefs.getInstance(app).isSafeBrowsingEnabled(); i++)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            SiteAdvisorAccessibilityService service = Robolectric.buildService(SiteAdvisorAccessibilityService.class).create().get();
            service.onServiceConnected();
            service.onAccessibilityEvent(addressBar(PHISHING));

            Uri warning = waitForBrowser().getData();
            assertTrue(warning.toString(), warning.toString().startsWith("https://warning.example/mprot2.html?threat=phishing&"));
        }
    }

    @Test
    public void aUrlThatCannotBeCheckedStaysPendingAndBringsNoWarning() throws Exception
    {
        // without the catalog credentials the reputation server is not asked
        SiteAdvisorAccessibilityService service = service("http://127.0.0.1:1", false);
        service.onAccessibilityEvent(addressBar(UNCHECKED));

        for (int i = 0; i < 1200 && service.pendingUrl == null; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(UNCHECKED, service.pendingUrl);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
