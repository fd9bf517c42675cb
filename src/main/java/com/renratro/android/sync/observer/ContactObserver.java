package com.renratro.android.sync.observer;

import android.content.Context;
import android.provider.ContactsContract;

/**
 * The realtime sync's watch of the contacts.
 */
public class ContactObserver extends MediaObserver
{
    public ContactObserver(Context context)
    {
        super(context, ContactsContract.Contacts.CONTENT_URI);
    }
}
