package com.renratro.android.app_assist.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 * Tells the privacy categories screen, once the work queued before it is done, to count each
 * category again (messages 0-7), then the total (8), then to hide its progress (9). The request
 * code goes with each message as arg1.
 */
public class BackgroundAppsTask extends AsyncTask<Void, Void, Void>
{
    private final Handler handler;
    private final int requestCode;

    public BackgroundAppsTask(Context context, Handler handler, int requestCode)
    {
        this.handler = handler;
        this.requestCode = requestCode;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        for (int what = 0; what <= 9; what++)
        {
            handler.sendMessage(Message.obtain(handler, what, requestCode, 0));
        }
    }
}
