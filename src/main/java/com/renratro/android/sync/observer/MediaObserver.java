package com.renratro.android.sync.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.sync.config.mode.SyncModeProvider;
import com.renratro.android.sync.contact.manager.ContactStore;
import com.renratro.android.sync.contact.manager.ContactSyncManager;
import com.renratro.android.sync.file.asyncml.manager.AsyncFileSyncManager;
import com.renratro.android.sync.file.rest.manager.RestFileSyncManager;
import com.renratro.android.sync.models.MediaType;
import com.renratro.android.sync.receivers.RealtimeSyncCompleBroadcastReceiver;
import com.renratro.android.sync.service.StartSyncService;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * The realtime sync's watch of a content table: each change counts the items waiting for a backup
 * again and asks for a sync.
 */
public abstract class MediaObserver extends ContentObserver
{
    private static final Logger logger = LoggerFactory.getLogger(MediaObserver.class);

    /** Told when a sync ended with errors. */
    public interface MediaObserverListener
    {
        void onSyncCompletedWithErrors();
    }

    private static RealtimeSyncCompleBroadcastReceiver completeReceiver;
    protected final Context context;
    private final Uri uri;

    protected MediaObserver(Context context, Uri uri)
    {
        super(new Handler(Looper.getMainLooper()));
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    public Uri getUri()
    {
        return uri;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        updatePendingCounts(context);
        context.startService(new Intent(context, StartSyncService.class));
    }

    /** The contacts, images and videos waiting for a backup, counted from the device and the stores. */
    public static void updatePendingCounts(Context context)
    {
        AppSettings2 settings = AppSettings2.getInstance(context);
        SyncModeProvider mode = SyncModeProvider.getInstance();
        ContactStore contacts = mode.useRestContacts() ? ContactStore.getInstance(context) : ContactSyncManager.getInstance(context);
        RestFileSyncManager files = mode.useRestFiles() ? RestFileSyncManager.getInstance(context) : AsyncFileSyncManager.getInstance(context);
        settings.setPendingContactCount(contacts.getPendingContacts().size());
        settings.setPendingImageCount(files.getPendingFiles(MediaType.IMAGE).size());
        settings.setPendingVideoCount(files.getPendingFiles(MediaType.VIDEO).size());
    }

    /** The realtime sync begins: what waits is counted, a sync asked for, and each sync's end followed. */
    public static synchronized void start(Context context)
    {
        updatePendingCounts(context);
        completeReceiver = new RealtimeSyncCompleBroadcastReceiver(new MediaObserverListener()
        {
            @Override
            public void onSyncCompletedWithErrors()
            {
                // What waits stays counted: the next change, charger or network event asks again.
                logger.warn("Realtime sync completed with errors");
            }
        });
        LocalBroadcastManager.getInstance(context).registerReceiver(completeReceiver, new IntentFilter(Actions.ACTION_SYNC_COMPLETE));
        context.startService(new Intent(context, StartSyncService.class));
    }

    public static synchronized void stop(Context context)
    {
        if (completeReceiver != null)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
    }
}
