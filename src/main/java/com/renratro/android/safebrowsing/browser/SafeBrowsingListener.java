package com.renratro.android.safebrowsing.browser;

import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * Judges the URLs the browser opens for a BrowserObserver: the verdict of a URL, the warning page
 * the browser is sent to for a risky one, and each finished look-up.
 */
public interface SafeBrowsingListener {
    UrlVerdict getVerdict(String url);

    /** The warning page's address, from the protection page address the observer made. */
    String buildUrl(String browserUrl, String verdictStatus);

    void onLookupComplete(String url, String status, String threat, String category);
}
