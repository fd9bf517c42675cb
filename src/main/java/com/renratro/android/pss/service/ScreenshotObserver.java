/*
 * Reacts to files closed after writing under the watched path, opening the quick question screen
 * with each file's path joined onto the given folder.
 */
package com.renratro.android.pss.service;

import android.content.Context;
import android.os.FileObserver;

import com.renratro.android.pss.ui.QuickQuestionActivity;

import java.io.File;

/**
 * Watches the screenshot folder: each new screenshot offers a quick question about it.
 */
class ScreenshotObserver extends FileObserver
{
    private final String folder;
    private final Context context;

    ScreenshotObserver(ScreenshotCatcherService service, String path, String folder, Context context)
    {
        // CLOSE_WRITE fires when the writer closes the file, so the question is offered once the
        // screenshot is written, not when it is first created.
        super(path, FileObserver.CLOSE_WRITE);
        this.folder = folder;
        this.context = context.getApplicationContext();
    }

    @Override
    public void onEvent(int event, String fileName)
    {
        // The platform passes a null name for events that concern no file; these are skipped.
        if (fileName != null)
        {
            QuickQuestionActivity.show(new File(folder, fileName).getPath(), context);
        }
    }
}
