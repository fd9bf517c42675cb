package com.renratro.android.sync.contact.manager;

import android.content.Context;

/**
 * The contacts backed up over AsyncML, kept apart from the REST backup's.
 */
public class ContactSyncManager extends ContactStore
{
    private static ContactSyncManager instance;

    private ContactSyncManager(Context context)
    {
        super(context, "sync_contacts_asyncml");
    }

    public static synchronized ContactSyncManager getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new ContactSyncManager(context);
        }
        return instance;
    }
}
