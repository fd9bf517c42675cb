/*
 * Deletes every call log row under the key "calllogs", one at a time by _ID. It reports
 * deleted/total after each deletion.
 */
package com.renratro.android.wipe.task;

import android.content.Context;

import com.renratro.android.wipe.callback.WipeTaskListener;

/**
 * Wipe category 16: the call history.
 */
public class DeleteCallHistory extends WipeTask
{
    public DeleteCallHistory(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        deleteRows("calllogs", android.provider.CallLog.Calls.CONTENT_URI, android.provider.CallLog.Calls._ID);
    }
}
