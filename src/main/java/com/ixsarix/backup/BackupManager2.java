package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.wsstorage.HashStore;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.managers.PriceStateListener;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Uploads the photos and videos of the device to the command server, one file at a time
 * (FileBackup). A media id is the data type's code followed by the media store row id (FileInfo).
 * State: 0 not searched yet, 1 searching, 2 list ready; told to the listener's onStatusChanged.
 */
public class BackupManager2 {
    private static final DataTypes[] MEDIA_TYPES = {
            DataTypes.PHOTOS, DataTypes.PHOTOS_MC, DataTypes.VIDEOS, DataTypes.VIDEOS_MC };

    private static BackupManager2 sInstance;

    private final Context context;
    private final HashStore hashStore;
    private final Map<Integer, FileInfo> files = new LinkedHashMap<Integer, FileInfo>();
    private final Map<Integer, FileBackup> uploads = new LinkedHashMap<Integer, FileBackup>();
    private final LinkedList<Integer> queue = new LinkedList<Integer>();
    private final Map<Integer, Boolean> unmeteredOnly = new LinkedHashMap<Integer, Boolean>();
    private RestoreListener listener;
    private volatile int state = 0;
    private Thread worker;

    private BackupManager2(Context context) {
        this.context = context.getApplicationContext();
        hashStore = HashStore.getInstance(this.context);
    }

    public static synchronized BackupManager2 getInstance(Context context, RestoreListener listener,
            PriceStateListener stateListener) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new BackupManager2(context);
        }
        sInstance.listener = listener;
        synchronized (sInstance) {
            for (FileBackup upload : sInstance.uploads.values()) {
                upload.setProgressDisplayer(listener);
            }
        }
        return sInstance;
    }

    /** Drops the shared manager (and the thumbnails it holds). */
    public static synchronized void release() {
        if (sInstance != null) {
            synchronized (sInstance) {
                for (FileInfo info : sInstance.files.values()) {
                    info.releaseThumbnail();
                }
            }
            sInstance = null;
        }
    }

    public int getState() {
        return state;
    }

    /** Searches the media store for photos and videos; the list is ready when the state is 2. */
    public void findNewMedia() {
        setState(1);
        Map<Integer, FileInfo> found = new LinkedHashMap<Integer, FileInfo>();
        for (DataTypes type : MEDIA_TYPES) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(type.mUri, new String[] {
                        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED }, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    if (path == null) {
                        continue;
                    }
                    int mediaId = Integer.parseInt(type.mnType + "" + cursor.getLong(0));
                    String name = cursor.getString(2) != null ? cursor.getString(2) : new File(path).getName();
                    String folder = new File(path).getParent();
                    found.put(mediaId, new FileInfo(mediaId, type, name, path, folder, cursor.getLong(3) * 1000L));
                }
            } catch (Exception e) {
                Logger.e("BackupManager2", "Media not read: " + type, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        synchronized (this) {
            for (Map.Entry<Integer, FileInfo> entry : files.entrySet()) {
                if (uploads.containsKey(entry.getKey()) && found.containsKey(entry.getKey())) {
                    found.put(entry.getKey(), entry.getValue());
                }
            }
            files.clear();
            files.putAll(found);
        }
        setState(2);
    }

    private void setState(int newState) {
        state = newState;
        RestoreListener l = listener;
        if (l != null) {
            l.onStatusChanged(newState);
        }
    }

    public synchronized int[] getMediaIds() {
        int[] ids = new int[files.size()];
        int i = 0;
        for (Integer id : files.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }

    private synchronized FileInfo get(int mediaId) {
        return files.get(mediaId);
    }

    /** Uploaded before, by the index of what was backed up (FileBackup stores the file's folder). */
    public boolean isBackedUp(int mediaId) {
        FileInfo info = get(mediaId);
        return info != null && hashStore.contains(info.itemId, info.dataType.mnType, info.folder);
    }

    /** Queues the file; with unmeteredOnly it waits for an unmetered network. */
    public void upload(int mediaId, boolean unmeteredOnly) {
        FileInfo info = get(mediaId);
        if (info == null) {
            return;
        }
        synchronized (this) {
            if (queue.contains(mediaId) || (uploads.containsKey(mediaId) && uploads.get(mediaId).isBusy())) {
                return;
            }
            info.setIdle();
            uploads.put(mediaId, new FileBackup(context, info, listener));
            this.unmeteredOnly.put(mediaId, unmeteredOnly);
            queue.add(mediaId);
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    public void run() {
                        uploadQueued();
                    }
                }, "BackupManager2");
                worker.start();
            }
        }
        notifyItem(mediaId);
    }

    public void uploadPhoto(int mediaId, boolean unmeteredOnly) {
        if (!isVideo(mediaId)) {
            upload(mediaId, unmeteredOnly);
        }
    }

    private void uploadQueued() {
        while (true) {
            int mediaId;
            FileBackup upload;
            synchronized (this) {
                if (queue.isEmpty()) {
                    worker = null;
                    return;
                }
                mediaId = queue.peek();
                upload = uploads.get(mediaId);
            }
            FileInfo info = get(mediaId);
            if (info != null && Boolean.TRUE.equals(unmeteredOnly.get(mediaId))) {
                NetworkChecker checker = new NetworkChecker(context);
                info.setWaitingForResource(!checker.isAvailable(NetworkManager.Constraint.UnMetered));
                notifyItem(mediaId);
                while (info.isWaitingForResource() && isQueued(mediaId)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    info.setWaitingForResource(!checker.isAvailable(NetworkManager.Constraint.UnMetered));
                }
            }
            synchronized (this) {
                if (!queue.remove((Integer) mediaId)) {
                    continue;
                }
            }
            upload.backupData2();
            if (info != null && upload.isFinished()) {
                info.setSuccess();
            }
            notifyItem(mediaId);
        }
    }

    private void notifyItem(int mediaId) {
        RestoreListener l = listener;
        if (l != null) {
            l.showState(mediaId);
        }
    }

    public synchronized boolean isQueued(int mediaId) {
        return queue.contains(mediaId);
    }

    public synchronized boolean isUploading(int mediaId) {
        FileBackup upload = uploads.get(mediaId);
        return queue.contains(mediaId) || (upload != null && upload.isBusy());
    }

    public synchronized boolean isBackupRunning() {
        if (!queue.isEmpty()) {
            return true;
        }
        for (FileBackup upload : uploads.values()) {
            if (upload.isBusy()) {
                return true;
            }
        }
        return false;
    }

    public void cancelUpload(int mediaId) {
        FileBackup upload;
        boolean wasQueued;
        synchronized (this) {
            wasQueued = queue.remove((Integer) mediaId);
            upload = uploads.get(mediaId);
        }
        if (upload != null && !wasQueued) {
            upload.cancel();
        } else if (wasQueued) {
            FileInfo info = get(mediaId);
            if (info != null) {
                info.setIdle();
            }
            notifyItem(mediaId);
        }
    }

    /** Forgets what was uploaded, so every file counts as new again. */
    public boolean deleteIndex() {
        if (isBackupRunning()) {
            return false;
        }
        for (DataTypes type : MEDIA_TYPES) {
            hashStore.clear(type.mnType);
        }
        synchronized (this) {
            uploads.clear();
            for (FileInfo info : files.values()) {
                info.setIdle();
            }
        }
        return true;
    }

    public boolean isVideo(int mediaId) {
        FileInfo info = get(mediaId);
        return info != null && info.isVideo();
    }

    public String getName(int mediaId) {
        FileInfo info = get(mediaId);
        return info == null ? null : info.getName();
    }

    public int getMediaType(int mediaId) {
        FileInfo info = get(mediaId);
        return info == null ? -1 : info.getType();
    }

    public long getSize(int mediaId) {
        FileInfo info = get(mediaId);
        return info == null ? 0 : info.getSize();
    }

    public long getDate(int mediaId) {
        FileInfo info = get(mediaId);
        return info == null ? 0 : info.getDate();
    }

    public Bitmap getThumbnail(int mediaId) {
        FileInfo info = get(mediaId);
        return info == null ? null : info.loadThumbnail(context);
    }

    /** The upload's status while it runs or after it ended badly, else the file's own. */
    public String getDescription(int mediaId) {
        FileInfo info = get(mediaId);
        if (info == null) {
            return "";
        }
        FileBackup upload;
        synchronized (this) {
            upload = uploads.get(mediaId);
        }
        if (upload != null && !info.isWaitingForResource() && (upload.isBusy() || upload.hasError() || upload.isCancelled())) {
            return upload.getStatusMessage();
        }
        return info.getStatusText(context);
    }
}
