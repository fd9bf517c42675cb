package com.renratro.android.safebrowsing.observer;

import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * Told of each URL the browser opens: checks it, and shows the warning for a bad one.
 */
public interface SafeBrowsingListener
{
    UrlVerdict checkUrl(String url);

    void showWarning(String blockedurl, String browserpackage, String browserthreattype, String activityname);

    String getRedirectUrl(String browserpackage, String currenturl);
}
