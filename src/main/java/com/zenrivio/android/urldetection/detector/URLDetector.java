/*
 * Declares the lifecycle a URL detector exposes: observers are added, then start, stop and release
 * are called on it. It also holds an enum of detector kinds. Each kind carries a name string and a
 * priority, decides for itself whether it is enabled, and can be looked up by its exact name.
 */
package com.zenrivio.android.urldetection.detector;

import android.content.Context;
import android.os.Build;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.monitor.MonitorChecker;

public interface URLDetector {
    void addObserver(DetectorObserver aDetectObserver);

    void start();

    void stop();

    void release();

    enum DetectorType {
        /**
         * Accessibility carries the higher priority value, 1000 against History's 900.
         */
        Accessibility("Accessibility", 1000),
        History("History", 900);

        private final String mTypeName;
        private final int mPriority;
        DetectorType(String typeName, int priority)
        {
            mTypeName = typeName;
            mPriority = priority;
        }

        public String getTypeString()
        {
            return mTypeName;
        }
        /**
         * Cached once so that getType scans one shared array instead of the fresh copy each
         * values() call returns.
         */
        private final static DetectorType[] VALUES = values();

        public int getPriority()
        {
            return mPriority;
        }

        public boolean isEnabled(Context context)
        {
            Logger.debug("TEST","isEnabled");
            if (equals(Accessibility)) {
                Logger.debug("TEST","Accessibility");
                return MonitorChecker.getInstance(context).isEnabled();
            }
            else if (equals(History)) {
                // History is enabled only below API level 23; from 23 upward it always reports
                // false.
                return Build.VERSION.SDK_INT < 23;
            }
            return false;
        }

        /**
         * Matching is exact and case-sensitive, and an unknown or null name returns null, so
         * callers must check: "History" gives History, while "history" gives null.
         */
        public static DetectorType getType(String aTypeName) {
            for (DetectorType type : VALUES) {
                if (type.getTypeString().equals(aTypeName)) {
                    return type;
                }
            }
            return null;
        }
    }
}
