package com.ixsarix.backup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The contact whose number this is (its display name first).
 */
public final class ContactAccounts {
    private ContactAccounts() {
    }

    public static Cursor lookupName(ContentResolver resolver, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return resolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
    }

    /** The phone's own contacts: no account name or type. */
    public static final String PHONE_ACCOUNT_NAME = null;
    public static final String PHONE_ACCOUNT_TYPE = null;

    /** The phone's own contacts (under the phone account's label) and each account on the device. */
    public static java.util.Vector<com.zenrivio.wsstorage.ContactAccount> getAccounts(android.content.Context context) {
        java.util.Vector<com.zenrivio.wsstorage.ContactAccount> accounts = new java.util.Vector<com.zenrivio.wsstorage.ContactAccount>();
        accounts.add(new com.zenrivio.wsstorage.ContactAccount(context.getString(
                com.zenrivio.ixsarix.resources.R.string.ws_contact2_phone_account_name), "phone"));
        for (android.accounts.Account account : android.accounts.AccountManager.get(context).getAccounts()) {
            accounts.add(new com.zenrivio.wsstorage.ContactAccount(account.name, account.type));
        }
        return accounts;
    }
}
