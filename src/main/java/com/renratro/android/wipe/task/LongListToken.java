/*
 * First counts every file and folder below the external storage root, so the totals are fixed
 * before anything goes. It then deletes depth first, children before their folder, and reports
 * after each successful delete and once at the end. The root itself is neither counted nor
 * deleted.
 */
package com.renratro.android.wipe.task;

import android.content.Context;
import android.os.Environment;

import com.renratro.android.wipe.callback.WipeTaskListener;

import java.io.File;

/**
 * Wipe category 2: every file and folder of the SD card (external storage), telling files and
 * folders apart.
 */
public class LongListToken extends WipeTask
{
    /**
     * Totals come from count, and the Deleted counters rise only when File.delete succeeds. Items
     * left behind therefore show as, say, 98/100.
     */
    private int files;
    private int folders;
    private int filesDeleted;
    private int foldersDeleted;

    public LongListToken(Context context, int startId, WipeTaskListener listener)
    {
        super(context, startId, listener);
    }

    @Override
    protected void wipe()
    {
        File root = Environment.getExternalStorageDirectory();
        // A missing or unlistable root reports 0/0 for both keys and deletes nothing.
        File[] children = root == null ? null : root.listFiles();
        if (children == null)
        {
            listener.onProgress("files", "0/0");
            listener.onProgress("folders", "0/0");
            return;
        }
        for (File child : children)
        {
            count(child);
        }
        // Example: a root holding folder A with two files gives files 0/2 and folders 0/1.
        // Deleting then reports files 1/2 and 2/2, then folders 1/1.
        report();
        for (File child : children)
        {
            delete(child);
        }
        report();
    }

    private void count(File file)
    {
        if (file.isDirectory())
        {
            folders++;
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    count(child);
                }
            }
        }
        else
        {
            files++;
        }
    }

    private void delete(File file)
    {
        // The kind is read before deleting, because afterwards isDirectory no longer tells them
        // apart.
        boolean folder = file.isDirectory();
        if (folder)
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    delete(child);
                }
            }
        }
        // A folder whose child could not be deleted is not empty, so its own delete fails and it
        // is not counted.
        if (file.delete())
        {
            if (folder)
            {
                foldersDeleted++;
            }
            else
            {
                filesDeleted++;
            }
            report();
        }
    }

    private void report()
    {
        listener.onProgress("files", filesDeleted + "/" + files);
        listener.onProgress("folders", foldersDeleted + "/" + folders);
    }
}
