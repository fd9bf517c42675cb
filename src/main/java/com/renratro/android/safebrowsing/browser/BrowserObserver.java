package com.renratro.android.safebrowsing.browser;

import android.content.Context;

import com.renratro.android.safebrowsing.SafeBrowsingConfig;
import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * Watches the browser's history for a SafeBrowsingListener: each newly visited URL is judged by
 * the listener and a risky one sends the browser to the listener's warning page. The watching
 * itself is the history observer's.
 */
public class BrowserObserver {
    private final com.renratro.android.safebrowsing.observer.BrowserObserver history;
    private final SafeBrowsingConfig config;

    public BrowserObserver(Context context, SafeBrowsingConfig config) {
        this.history = new com.renratro.android.safebrowsing.observer.BrowserObserver(context, null);
        this.config = config;
    }

    public void register(final SafeBrowsingListener listener) {
        history.register(new com.renratro.android.safebrowsing.observer.SafeBrowsingListener() {
            private String lastThreat;

            @Override
            public UrlVerdict checkUrl(String url) {
                UrlVerdict verdict = listener.getVerdict(url);
                String status = verdict == null ? "unknown" : verdict.isThreat() ? "risky" : "safe";
                lastThreat = verdict == null ? null : verdict.getThreatType();
                listener.onLookupComplete(url, status, lastThreat, null);
                return verdict;
            }

            @Override
            public String getRedirectUrl(String browserPackage, String currentUrl) {
                return listener.buildUrl(config.protectionPageUrl(currentUrl), String.valueOf(lastThreat));
            }

            @Override
            public void showWarning(String blockedUrl, String browserPackage, String threatType, String activityName) {
                // the warning page the browser was sent to is the warning
            }
        });
    }

    public void unregister() {
        history.unregister();
    }
}
