package com.zenrivio.capability.filesystemsecurity;

import com.zenrivio.capability.Capability;

/**
 * Watches folders and reports files created, modified or removed under them.
 */
public interface FileChangeMonitorCapability extends Capability {
    interface FileChangeObserver {
        void onFileCreated(String path);

        void onFileModified(String path);

        void onFileRemoved(String path);
    }

    void addWatch(String path, FileChangeObserver observer);

    void removeAllWatches();
}
