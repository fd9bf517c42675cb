package com.renratro.android.safebrowsing;

import android.net.Uri;

/**
 * Where the warning pages of the safe browsing are: the host of the given warning page serves the
 * protection page ("prot.html") that a risky site's visit is sent to.
 */
public final class SafeBrowsingConfig {
    private final String warningPageUrl;

    private SafeBrowsingConfig(String warningPageUrl) {
        this.warningPageUrl = warningPageUrl;
    }

    public static SafeBrowsingConfig forUrl(String warningPageUrl) {
        return new SafeBrowsingConfig(warningPageUrl);
    }

    /** The protection page for a visit of the URL, with the URL as its "url" parameter. */
    public String protectionPageUrl(String visitedUrl) {
        String base = warningPageUrl.substring(0, warningPageUrl.lastIndexOf('/'));
        return base + "/prot.html?url=" + Uri.encode(visitedUrl);
    }
}
