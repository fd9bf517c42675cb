package com.ixsarix.restore;

import android.content.Context;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.backup.DataTypes;

import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the restores from the command server, one engine a data type (text messages: the only one
 * there is), and tells the restore screen how each goes.
 */
public class RestoreManager {
    private static RestoreManager sInstance;

    private final Context context;
    private final Map<DataTypes, BaseRestore> restores = new EnumMap<DataTypes, BaseRestore>(DataTypes.class);
    private RestoreListener listener;

    private RestoreManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RestoreManager getInstance(Context context, RestoreListener listener) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new RestoreManager(context);
        }
        if (listener != null) {
            sInstance.listener = listener;
            for (BaseRestore restore : sInstance.restores.values()) {
                restore.setListener(listener);
            }
        }
        return sInstance;
    }

    public synchronized void initialize() {
        if (restores.isEmpty()) {
            restores.put(DataTypes.SMS, new SmsRestore(context, listener));
        }
    }

    public BaseRestore getRestore(DataTypes type) {
        initialize();
        return restores.get(type);
    }

    /**
     * Restores in the background: counts what the server holds, then fetches it. The account
     * (name, type) is where contacts would go; text messages have none.
     */
    public void restore(DataTypes type, String accountName, String accountType) {
        start(type, true);
    }

    public void cancel(DataTypes type) {
        BaseRestore restore = getRestore(type);
        if (restore != null) {
            restore.cancel();
        }
    }

    public String getStatus(DataTypes type) {
        BaseRestore restore = getRestore(type);
        return restore == null ? "" : restore.getStatusText();
    }

    public boolean isRestoring(DataTypes type) {
        BaseRestore restore = getRestore(type);
        return restore != null && restore.isInProgress();
    }

    /** Counts again what the server holds for this type, in the background. */
    public void refreshStats(DataTypes type) {
        start(type, false);
    }

    private void start(DataTypes type, final boolean fetchData) {
        final BaseRestore restore = getRestore(type);
        if (restore == null || restore.isBusy()) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                restore.reset();
                if (restore.fetchStats() && fetchData) {
                    restore.restoreData(null, null);
                }
            }
        });
    }
}
