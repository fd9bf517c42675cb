package com.renratro.android.sync.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.SyncSettings;
import com.renratro.android.sync.callbacks.SyncManagerCallback;
import com.renratro.android.sync.callbacks.SyncManagerCallback.ProgressType;
import com.renratro.android.sync.callbacks.SyncManagerCallback.SyncStage;
import com.renratro.android.sync.callbacks.SyncManagerCallback.SyncState;
import com.renratro.android.sync.launcher.SyncLauncher;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.sync.observer.MediaObserver;
import com.renratro.android.sync.service.BluetoothDeviceStore;
import com.renratro.android.sync.tasks.ContactItem;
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
            SyncState state = item instanceof ContactItem ? SyncState.Contact_Sync : SyncState.Photos_Sync;
            reportStage(state);
            SyncStatus status = item.sync(context, options);
            if (status != SyncStatus.Success)
            {
                return status;
            }
            SyncSettings counts = SyncSettings.getInstance(context);
            if (state == SyncState.Contact_Sync)
            {
                reportEnd(state, counts.getContactsAddedOnWeb() + counts.getContactsEditedOnWeb());
            }
            else
            {
                reportEnd(state, counts.getPhotosAddedOnWeb());
                reportStage(SyncState.Videos_Sync);
                reportEnd(SyncState.Videos_Sync, counts.getVideosAddedOnWeb());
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

    /** A state's transfer begins: kept in the service's state and told to a bound screen. */
    private void reportStage(final SyncState state)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle bundle = stateBundle(state);
                bundle.putString("stage", SyncStage.Transfer.name());
                callback.getSyncBundle().putString("sync_state", state.name());
                SyncManagerCallback screen = getScreen();
                if (screen != null)
                {
                    screen.onStateChanged(state);
                    screen.onStageChanged(state, SyncStage.Transfer);
                }
            }
        });
    }

    /** A state's transfer ended with count items sent. */
    private void reportEnd(final SyncState state, final int count)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle bundle = stateBundle(state);
                bundle.putString("progress_type", ProgressType.End.name());
                bundle.putInt("progress_count", count);
                bundle.putInt("progress_total", count);
                SyncManagerCallback screen = getScreen();
                if (screen != null)
                {
                    screen.onProgressUpdate(state, ProgressType.End, count, count);
                }
            }
        });
    }

    private Bundle stateBundle(SyncState state)
    {
        Bundle bundle = callback.getSyncBundle().getBundle(state.name());
        if (bundle == null)
        {
            bundle = new Bundle();
            callback.getSyncBundle().putBundle(state.name(), bundle);
        }
        return bundle;
    }

    private SyncManagerCallback getScreen()
    {
        return callback.getSyncBinder() == null ? null : callback.getSyncBinder().getCallback();
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
