package com.renratro.android.verizon.vmsp.browsing;

import android.content.Context;

import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * Gives a URL's verdict for the accessibility service's safe browsing.
 */
public interface SafeBrowsingChecker
{
    /** The verdict, or null when the URL could not be checked. */
    UrlVerdict checkUrl(Context context, String url);
}
