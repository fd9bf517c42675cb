/*
 * Runs on a background thread, reads the stored fixes and, if there are any, posts them all with
 * sync set to true.
 */
package com.renratro.android.locate.service;

import android.content.Context;
import android.os.Handler;

import com.renratro.android.locate.helper.LocationHelper;
import com.renratro.android.locate.util.LocationStore;

/**
 * With the newer API, the fixes still stored from earlier locates are sent while the new one runs.
 */
class SyncThread extends Thread
{
    private final Handler handler;
    private final Context context;

    SyncThread(Handler handler, Context context)
    {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run()
    {
        try
        {
            LocationStore store = new LocationStore(context);
            if (store.hasLocations())
            {
                // sendLocations throws when it fails, so clear is skipped and the fixes stay
                // stored for the next sync. Any exception, including an unreadable store, is
                // logged and ends the thread.
                new LocationHelper(context).sendLocations(true, store.getLocations());
                store.clear();
            }
        }
        catch (Exception e)
        {
            LocationService.logger.error("Failed to sync the stored locations", e);
        }
    }
}
