package com.ixsarix.backup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the backups of messages and call logs to the command server (data posts), one engine a
 * data type, and tells the screens whether a backup is running.
 */
public class BackupManager {
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG };

    private static BackupManager sInstance;
    private static volatile boolean sActive = false;
    private static volatile boolean sTempDataValid = false;
    private static volatile boolean sUploadFlag = false;
    private static volatile boolean sBackupBlocked = false;

    private final Context context;
    private final Map<DataTypes, BaseBackup> backups = new EnumMap<DataTypes, BaseBackup>(DataTypes.class);
    private final MutableLiveData<Boolean> running = new MutableLiveData<Boolean>(false);
    private RestoreListener listener;

    private BackupManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BackupManager getInstance(Context context, RestoreListener listener) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new BackupManager(context);
        }
        if (listener != null) {
            sInstance.listener = listener;
            for (BaseBackup backup : sInstance.backups.values()) {
                backup.setListener(listener);
            }
        }
        return sInstance;
    }

    /** Makes the engines; false when the permissions they need are missing. */
    public synchronized boolean initialize() {
        if (backups.isEmpty()) {
            backups.put(DataTypes.SMS, new SMSBackup(context, listener));
            backups.put(DataTypes.CALL_LOGS, new CallsBackup(context, listener));
        }
        return hasRequiredPermissions(context);
    }

    public BaseBackup getBackup(DataTypes type) {
        initialize();
        return backups.get(type);
    }

    /** Backs up in the background. */
    public void startBackup(final DataTypes type) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                startBackup(type, true);
            }
        });
    }

    /** Backs up on this thread. */
    public void startBackup(DataTypes type, boolean showNotification) {
        BaseBackup backup = getBackup(type);
        if (backup == null || sBackupBlocked) {
            return;
        }
        sActive = true;
        commit();
        try {
            backup.backupData(showNotification);
            // Without fresh counts the engine only counts what is new: the second call sends it.
            if (backup.getState() == BaseBackup.BackupState.GOT_STATS) {
                backup.backupData(showNotification);
            }
        } finally {
            commit();
        }
    }

    public void cancelBackup(DataTypes type) {
        BaseBackup backup = getBackup(type);
        if (backup != null) {
            backup.cancel();
        }
    }

    public boolean isBackupRunning(DataTypes type) {
        BaseBackup backup = getBackup(type);
        return backup != null && backup.isInProgress();
    }

    public String getStatusText(DataTypes type) {
        BaseBackup backup = getBackup(type);
        return backup == null ? "" : backup.getStatusMessage();
    }

    public void refreshStatus(DataTypes type) {
        BaseBackup backup = getBackup(type);
        if (backup != null) {
            backup.countNewData();
        }
    }

    public void deleteIndex(DataTypes type) {
        BaseBackup backup = getBackup(type);
        if (backup != null) {
            backup.clearHashStore();
        }
    }

    /** Publishes whether a backup runs. */
    public void commit() {
        running.postValue(BaseBackup.isBackupRunning());
    }

    public LiveData<Boolean> getBackupState() {
        return running;
    }

    public LiveData<Boolean> getStateLiveData() {
        return running;
    }

    public static String[] getPermissions(Context context) {
        return PERMISSIONS.clone();
    }

    /** The backup permissions not granted yet. */
    public static String[] getRequiredPermissions(Context context) {
        List<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public static boolean hasRequiredPermissions(Context context) {
        return getRequiredPermissions(context).length == 0;
    }

    /** Auto-backup is for licensed users with a backup feature. */
    public static boolean isAutoBackupAvailable(Context context) {
        return !DataStorage.getInstance(context).isFreeUser()
                && (WSFeatureConfig.EBackup_Sms.isEnabled(context) || WSFeatureConfig.EBackup_CallLogs.isEnabled(context)
                        || WSFeatureConfig.EBackup_Contacts.isEnabled(context));
    }

    public static boolean isBackupBlocked() {
        return sBackupBlocked;
    }

    public static boolean isActive() {
        return sActive;
    }

    public static void setActive(boolean active) {
        sActive = active;
    }

    public static void setTempDataValid(boolean valid) {
        sTempDataValid = valid;
    }

    public static boolean isUploadFlagSet() {
        return sUploadFlag;
    }

    public static void setUploadFlag(boolean flag) {
        sUploadFlag = flag;
    }
}
