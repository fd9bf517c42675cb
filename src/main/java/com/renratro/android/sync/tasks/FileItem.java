package com.renratro.android.sync.tasks;

import android.content.Context;
import android.net.Uri;

import com.renratro.android.app.settings.SyncSettings;
import com.renratro.android.sync.file.rest.manager.RestFileSyncManager;
import com.renratro.android.sync.models.MediaType;
import com.renratro.android.sync.models.SyncOptions;
import com.renratro.android.util.enums.SyncStatus;
import com.renratro.android.util.http.HttpUtil;

import org.apache.http.client.methods.HttpPost;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

/**
 * The file task: each image and video of the flags' types not backed up yet is posted to the sync
 * server, one request a file; a file gone from its path is skipped.
 */
public abstract class FileItem extends SyncItem
{
    private final int syncTypeFlags;

    protected FileItem(int syncTypeFlags)
    {
        this.syncTypeFlags = syncTypeFlags;
    }

    /** The transport's address of the files on the sync server. */
    protected abstract String getPath();

    protected abstract RestFileSyncManager getManager(Context context);

    @Override
    public SyncStatus sync(Context context, SyncOptions options)
    {
        RestFileSyncManager manager = getManager(context);
        for (MediaType type : MediaType.values())
        {
            if ((syncTypeFlags & type.getFlag()) != type.getFlag())
            {
                continue;
            }
            for (Map.Entry<String, String[]> file : manager.getPendingFiles(type).entrySet())
            {
                File data = new File(file.getValue()[1]);
                if (!data.isFile())
                {
                    continue;
                }
                try
                {
                    String url = getServerUrl(context) + getPath() + "/" + type.name().toLowerCase(Locale.US) + "/"
                            + Uri.encode(file.getValue()[0]);
                    HttpUtil.sendPost(new HttpPost(url), Files.readAllBytes(data.toPath()), "application/octet-stream");
                }
                catch (Exception e)
                {
                    return toStatus(e);
                }
                manager.markSynced(file.getKey());
                SyncSettings.getInstance(context).addCount(type == MediaType.IMAGE ? "photos_added_on_web" : "videos_added_on_web", 1);
            }
        }
        return SyncStatus.Success;
    }
}
