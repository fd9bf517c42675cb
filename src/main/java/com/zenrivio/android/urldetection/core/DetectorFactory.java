package com.zenrivio.android.urldetection.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenrivio.android.urldetection.detector.URLDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One detector for each browser whose address bar the app can read.
 */
public final class DetectorFactory {
    private static DetectorFactory sInstance;
    private final Context mContext;
    private final List<BrowserDetector> mDetectors = new ArrayList<BrowserDetector>();

    private DetectorFactory(Context context) {
        mContext = context.getApplicationContext();
        mDetectors.add(new BrowserDetector(mContext, "com.android.chrome", "url_bar"));
        mDetectors.add(new BrowserDetector(mContext, "org.mozilla.firefox", "mozac_browser_toolbar_url_view"));
        mDetectors.add(new BrowserDetector(mContext, "com.sec.android.app.sbrowser", "location_bar_edit_text"));
    }

    public static synchronized DetectorFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DetectorFactory(context);
        }
        return sInstance;
    }

    public List<BrowserDetector> getDetectors() {
        return Collections.unmodifiableList(mDetectors);
    }

    /** The detectors of installed browsers, while the accessibility detection is enabled. */
    public List<BrowserDetector> getAvailableDetectors() {
        List<BrowserDetector> available = new ArrayList<BrowserDetector>();
        if (!URLDetector.DetectorType.Accessibility.isEnabled(mContext)) {
            return available;
        }
        PackageManager pm = mContext.getPackageManager();
        for (BrowserDetector detector : mDetectors) {
            try {
                pm.getPackageInfo(detector.getPackageName(), 0);
                available.add(detector);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return available;
    }
}
