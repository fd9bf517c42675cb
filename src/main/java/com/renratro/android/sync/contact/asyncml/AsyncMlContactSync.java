package com.renratro.android.sync.contact.asyncml;

import android.content.Context;

import com.renratro.android.sync.contact.manager.ContactStore;
import com.renratro.android.sync.contact.manager.ContactSyncManager;
import com.renratro.android.sync.tasks.ContactItem;

/**
 * The contacts' backup over AsyncML.
 */
public class AsyncMlContactSync extends ContactItem
{
    @Override
    protected String getPath()
    {
        return "/asyncml/contacts";
    }

    @Override
    protected ContactStore getStore(Context context)
    {
        return ContactSyncManager.getInstance(context);
    }
}
