/*
 * Registers one content observer on the external media files table while any watch exists. On each
 * change it queries for files whose modification time is newer than lastModified. Each such file
 * is matched by path prefix against every watch and reported as created or modified; removals are
 * never reported. addWatch, removeAllWatches and checkChanges are synchronized on the instance, so
 * the watch map and lastModified change only under that lock.
 */
package com.zenrivio.capability.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches folders through the media store: when it tells of a change, the files added or modified
 * since the last look under a watched folder go to that folder's observer.
 */
public class MediaFileChangeMonitorProvider implements FileChangeMonitorCapability {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    private final Context context;
    /**
     * Keyed by folder path; a second addWatch for the same path replaces its observer.
     */
    private final Map<String, FileChangeObserver> watches = new LinkedHashMap<String, FileChangeObserver>();
    private ContentObserver mediaObserver;
    /** Modification time (seconds) of the newest file reported so far. */
    private long lastModified;

    public MediaFileChangeMonitorProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public MediaFileChangeMonitorProvider(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    public String getCapabilityName() {
        return "mfe:FileChangeMonitorCapability";
    }

    /** The media store can be read only with storage access. */
    @Override
    public boolean isSupported() {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public synchronized void addWatch(String path, FileChangeObserver observer) {
        watches.put(path, observer);
        if (mediaObserver == null) {
            // Media store times are in seconds. Starting one second back means files changed in
            // the same second the first watch is added still count as new.
            lastModified = System.currentTimeMillis() / 1000 - 1;
            // A null handler means onChange runs on a binder thread, not the main thread.
            mediaObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    checkChanges();
                }
            };
            // Passing true also reports changes to URIs beneath the files table.
            context.getContentResolver().registerContentObserver(FILES, true, mediaObserver);
        }
    }

    @Override
    public synchronized void removeAllWatches() {
        watches.clear();
        if (mediaObserver != null) {
            context.getContentResolver().unregisterContentObserver(mediaObserver);
            mediaObserver = null;
        }
    }

    private synchronized void checkChanges() {
        long since = lastModified;
        Cursor c = context.getContentResolver().query(FILES,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED},
                MediaStore.MediaColumns.DATE_MODIFIED + ">?", new String[] {String.valueOf(since)}, null);
        // A null cursor skips this change. lastModified stays where it was, so those files are
        // picked up on the next change.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String file = c.getString(0);
                long modified = c.getLong(2);
                // The mark advances for every row, so the next query skips each file seen here,
                // whether or not a watch matched it.
                lastModified = Math.max(lastModified, modified);
                for (Map.Entry<String, FileChangeObserver> watch : watches.entrySet()) {
                    // Prefix matching means a watch on /a/b also matches /a/bc/x, and one file may
                    // go to several watches.
                    if (file != null && file.startsWith(watch.getKey())) {
                        // Compared with the time of the previous look. With a look at 1000, a file
                        // added at 1005 is reported created; one added at 900 and changed at 1005
                        // is reported modified.
                        if (c.getLong(1) > since) {
                            watch.getValue().onFileCreated(file);
                        } else {
                            watch.getValue().onFileModified(file);
                        }
                    }
                }
            }
        } finally {
            c.close();
        }
    }
}
