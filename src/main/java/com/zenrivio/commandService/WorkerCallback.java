package com.zenrivio.commandService;

import android.content.Context;

import androidx.work.Data;

/**
 * Lets a task that a worker started count as one of the worker's operations.
 */
public class WorkerCallback {
    private final BaseWSWorker worker;
    private final Data data;

    public WorkerCallback(BaseWSWorker worker, Data data) {
        this.worker = worker;
        this.data = data;
    }

    public Context getContext() {
        return worker.getApplicationContext();
    }

    public void operationStart(String tag, String eventInfo) {
        worker.operationStart(tag, eventInfo);
    }

    public void operationEnded(String tag, String eventInfo) {
        worker.operationEnded(tag, eventInfo, data);
    }
}
