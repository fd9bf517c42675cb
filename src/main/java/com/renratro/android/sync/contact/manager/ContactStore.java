package com.renratro.android.sync.contact.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.sync.manager.SyncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts backed up over REST: each contact's id with the version (its name and numbers) last
 * sent, so that only new and changed contacts are sent again.
 */
public class ContactStore implements SyncManager
{
    private static ContactStore instance;
    protected final Context context;
    private final SharedPreferences store;

    protected ContactStore(Context context, String name)
    {
        this.context = context.getApplicationContext();
        this.store = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized ContactStore getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext())
        {
            instance = new ContactStore(context, "sync_contacts_rest");
        }
        return instance;
    }

    /** The device's contacts with a phone number: id, name and numbers. */
    public Map<String, JSONObject> readContacts()
    {
        Map<String, JSONObject> contacts = new LinkedHashMap<String, JSONObject>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
        if (cursor == null)
        {
            return contacts;
        }
        try
        {
            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                JSONObject contact = contacts.get(id);
                if (contact == null)
                {
                    contact = new JSONObject().put("id", id).put("name", cursor.getString(1)).put("phones", new JSONArray());
                    contacts.put(id, contact);
                }
                contact.getJSONArray("phones").put(cursor.getString(2));
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            cursor.close();
        }
        return contacts;
    }

    /** The contacts new or changed since their last backup. */
    public List<JSONObject> getPendingContacts()
    {
        List<JSONObject> pending = new ArrayList<JSONObject>();
        for (Map.Entry<String, JSONObject> contact : readContacts().entrySet())
        {
            if (!contact.getValue().toString().equals(store.getString(contact.getKey(), null)))
            {
                pending.add(contact.getValue());
            }
        }
        return pending;
    }

    public void markSynced(List<JSONObject> contacts)
    {
        SharedPreferences.Editor editor = store.edit();
        for (JSONObject contact : contacts)
        {
            editor.putString(contact.optString("id"), contact.toString());
        }
        editor.apply();
    }

    /** The contact was backed up before. */
    public boolean contains(String id)
    {
        return store.contains(id);
    }

    /** A backup fetches nothing back from the server. */
    public List<String> getContactsForDownload()
    {
        return new ArrayList<String>();
    }

    /** The backed-up contacts no longer on the device. */
    public List<String> getContactsForPermanentDelete()
    {
        List<String> deleted = new ArrayList<String>(store.getAll().keySet());
        deleted.removeAll(readContacts().keySet());
        return deleted;
    }

    @Override
    public void clearDatabase()
    {
        store.edit().clear().apply();
    }

    @Override
    public void clearSyncState()
    {
        AppSettings2.getInstance(context).setPendingContactCount(0);
    }
}
