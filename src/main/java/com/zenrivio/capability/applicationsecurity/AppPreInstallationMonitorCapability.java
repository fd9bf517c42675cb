package com.zenrivio.capability.applicationsecurity;

import android.content.pm.ApplicationInfo;

import com.zenrivio.capability.Capability;

/**
 * Lets an observer check an app before it is installed, and allow or block it.
 */
public interface AppPreInstallationMonitorCapability extends Capability {
    interface AppPreInstallationObserver {
        /** @return false to block the install */
        boolean onAppPreInstall(String pkgName, ApplicationInfo appInfo);

        void onAppPreInstallEnd(String pkgName, ApplicationInfo appInfo);
    }

    /** An observer with its priority; a higher priority is asked first. */
    class ObserverHolder implements Comparable<ObserverHolder> {
        public final AppPreInstallationObserver observer;
        public final int priority;

        public ObserverHolder(AppPreInstallationObserver observer, int priority) {
            this.observer = observer;
            this.priority = priority;
        }

        @Override
        public int compareTo(ObserverHolder other) {
            return Integer.compare(other.priority, priority);
        }
    }

    void registerObserver(AppPreInstallationObserver observer, int priority);

    void unregisterObserver(AppPreInstallationObserver observer);
}
