package com.renratro.android.wipe.callback;

/**
 * What a wipe task tells the wipe service: its progress by category, a failure, its end.
 */
public interface WipeTaskListener
{
    void onProgress(String key, String value);

    void onFailure(String message);

    void onTaskFinished(int startId);
}
