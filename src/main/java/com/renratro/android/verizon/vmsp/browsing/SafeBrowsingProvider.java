package com.renratro.android.verizon.vmsp.browsing;

import android.content.Context;

import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * Looks a URL up with the safe browsing checker; null when there is no verdict.
 */
public final class SafeBrowsingProvider {
    private final SafeBrowsingChecker checker;

    SafeBrowsingProvider(SafeBrowsingChecker checker) {
        this.checker = checker;
    }

    public UrlVerdict lookup(Context context, String url) {
        return checker.checkUrl(context, url);
    }
}
