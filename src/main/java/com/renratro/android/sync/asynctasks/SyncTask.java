package com.renratro.android.sync.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.SyncSettings;
import com.renratro.android.sync.launcher.SyncLauncher;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.sync.observer.MediaObserver;
import com.renratro.android.sync.service.BluetoothDeviceStore;
import com.renratro.android.sync.tasks.SyncItem;
import com.renratro.android.sync.util.SyncStatus2;
import com.renratro.android.util.enums.SyncStatus;

/**
 * One sync run: its tasks one after another until one fails; the first failure ends the run.
 */
public class SyncTask extends AsyncTask<Object, Void, SyncStatus>
{
    private final Context context;
    private final SyncOptions options;
    private final BluetoothDeviceStore callback;

    public SyncTask(Context context, SyncOptions options, BluetoothDeviceStore callback, SyncLauncher launcher, int syncTypeFlags)
    {
        this.context = context.getApplicationContext();
        this.options = options;
        this.callback = callback;
    }

    public SyncOptions getOptions()
    {
        return options;
    }

    @Override
    protected void onPreExecute()
    {
        SyncStatus2.setSyncRunning(true);
        SyncSettings.getInstance(context).resetCounts();
    }

    @Override
    protected SyncStatus doInBackground(Object... params)
    {
        for (SyncItem item : options.getSyncTasks())
        {
            if (isCancelled())
            {
                return SyncStatus.Task_Cancelled;
            }
            SyncStatus status = item.sync(context, options);
            if (status != SyncStatus.Success)
            {
                return status;
            }
        }
        return SyncStatus.Success;
    }

    @Override
    protected void onPostExecute(SyncStatus result)
    {
        SyncStatus2.setSyncRunning(false);
        MediaObserver.updatePendingCounts(context);
        AppSettings2.getInstance(context).setSyncStatus(result == SyncStatus.Success ? 40 : 20);
        callback.onSyncComplete(result);
    }

    @Override
    protected void onCancelled()
    {
        SyncStatus2.setSyncRunning(false);
        callback.onSyncCancelled();
    }
}
