package com.ixsarix.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

/**
 * The contact whose number this is, through the contacts API of old platforms.
 */
@SuppressWarnings("deprecation")
public final class LegacyContactAccounts {
    private LegacyContactAccounts() {
    }

    public static Cursor lookupName(ContentResolver resolver, String number) {
        Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
        return resolver.query(uri, new String[] { Contacts.Phones.NAME }, null, null, null);
    }
}
