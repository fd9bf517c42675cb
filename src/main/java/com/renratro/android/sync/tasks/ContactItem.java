package com.renratro.android.sync.tasks;

import android.content.Context;

import com.renratro.android.app.settings.SyncSettings;
import com.renratro.android.sync.contact.manager.ContactStore;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.util.enums.SyncStatus;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The contact task: the new and changed contacts are posted to the sync server in one request.
 */
public abstract class ContactItem extends SyncItem
{
    /** The transport's address of the contacts on the sync server. */
    protected abstract String getPath();

    protected abstract ContactStore getStore(Context context);

    @Override
    public SyncStatus sync(Context context, SyncOptions options)
    {
        ContactStore store = getStore(context);
        List<JSONObject> pending = store.getPendingContacts();
        if (pending.isEmpty())
        {
            return SyncStatus.Success;
        }
        try
        {
            RestClient.postJson(getServerUrl(context) + getPath(), new JSONObject().put("contacts", new JSONArray(pending)));
        }
        catch (Exception e)
        {
            return toStatus(e);
        }
        int added = 0;
        for (JSONObject contact : pending)
        {
            added += store.contains(contact.optString("id")) ? 0 : 1;
        }
        SyncSettings counts = SyncSettings.getInstance(context);
        counts.addCount("contacts_added_on_web", added);
        counts.addCount("contacts_edited_on_web", pending.size() - added);
        store.markSynced(pending);
        return SyncStatus.Success;
    }
}
