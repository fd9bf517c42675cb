package com.zenrivio.android.gti.report;

import android.content.Context;

import com.zenrivio.android.siteadvisor.service.SiteAdvisor;

/**
 * Tells the site rating that the user chose to visit a site it warned about.
 */
public final class VisitedUrlReporter {
    private VisitedUrlReporter() {
    }

    public static void report(Context context, String url) {
        SiteAdvisor.getInstance(context).onVisited(url);
    }
}
