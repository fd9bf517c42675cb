package com.renratro.android.sync.contact.rest;

import android.content.Context;

import com.renratro.android.sync.contact.manager.ContactStore;
import com.renratro.android.sync.tasks.ContactItem;

/**
 * The contacts' backup over REST.
 */
public class RestContactSync extends ContactItem
{
    @Override
    protected String getPath()
    {
        return "/rest/contacts";
    }

    @Override
    protected ContactStore getStore(Context context)
    {
        return ContactStore.getInstance(context);
    }
}
