package com.zenrivio.android.urldetection.detector;

import com.zenrivio.android.urldetection.core.BrowserDetector;

/**
 * Hears the URLs that a browser detector reads and its changes.
 */
public interface DetectorObserver {
    enum UserMode {
        NORMAL, PRIVATE
    }

    void onUrlChanged(String currentUrl, BrowserDetector foundDetector, UserMode mode);

    void onDetectorChanged(BrowserDetector foundDetector);
}
