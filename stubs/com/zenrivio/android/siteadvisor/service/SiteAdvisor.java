// Stand-in for the site reputation engine (its rating cloud can't be had): keeps the last URL checked and its browser.
package com.zenrivio.android.siteadvisor.service;

import android.content.Context;

import com.zenrivio.android.urldetection.core.BrowserDetector;

public final class SiteAdvisor {
    private static SiteAdvisor sInstance;
    private volatile String mLastUrl;
    private volatile String mBrowserPackage;

    private SiteAdvisor() {
    }

    public static synchronized SiteAdvisor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SiteAdvisor();
        }
        return sInstance;
    }

    public void checkUrl(String url, BrowserDetector detector) {
        mLastUrl = url;
        mBrowserPackage = detector.getPackageName();
    }

    public String getLastUrl() {
        return mLastUrl;
    }

    public String getBrowserPackage() {
        return mBrowserPackage;
    }
}
