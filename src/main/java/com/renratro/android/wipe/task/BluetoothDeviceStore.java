/*
 * Deletes every raw contact row under the key "contacts", one at a time by _ID. It reports
 * deleted/total after each row and touches no files.
 */
package com.renratro.android.wipe.task;

import android.content.Context;

import com.renratro.android.wipe.callback.WipeTaskListener;

/**
 * Wipe category 1: the contacts (marked deleted, which the restore can undo).
 */
public class BluetoothDeviceStore extends WipeTask
{
    public BluetoothDeviceStore(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        deleteRows("contacts", android.provider.ContactsContract.RawContacts.CONTENT_URI, android.provider.ContactsContract.RawContacts._ID);
    }
}
