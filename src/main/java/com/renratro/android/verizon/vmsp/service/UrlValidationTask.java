package com.renratro.android.verizon.vmsp.service;

import android.content.Intent;
import android.net.Uri;

import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * Checks one URL read from the browser's address bar. A bad site sends the browser to the
 * warning page; a URL that could not be checked stays pending, so it is checked again.
 */
class UrlValidationTask implements Runnable
{
    static final String WARNING_PAGE = "https://warning.example/mprot.html";
    private static final String BROWSER_PACKAGE = "com.android.chrome";

    private final SiteAdvisorAccessibilityService service;
    private final String url;

    UrlValidationTask(SiteAdvisorAccessibilityService service, String url)
    {
        this.service = service;
        this.url = url;
    }

    @Override
    public void run()
    {
        UrlVerdict verdict = service.checkSafeBrowsing(url);
        synchronized (service.lock)
        {
            service.pendingUrl = verdict == null ? url : null;
        }
        if (verdict == null || !verdict.isThreat())
        {
            return;
        }
        String warning = service.buildWarningUrl(WARNING_PAGE + "?threat=" + Uri.encode(verdict.getThreatType()), url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(warning));
        intent.setPackage(BROWSER_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(intent);
    }
}
