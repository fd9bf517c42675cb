/*
 * Hands each analytics event to AnalyticsService by starting it with an intent that carries the
 * event under "Entity" and the configured key under "TaskProcessorKey".
 */
package com.renratro.android.psscore.analytics;

import android.content.Context;
import android.content.Intent;

import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.analytics.AnalyticsEventWriter;

public class AnalyticsWriter implements AnalyticsEventWriter {
    protected Context mContext;
    private String mTaskProcessorKey;

    public AnalyticsWriter(Context context, String taskProcessorKey) {
        this.mContext = context;
        this.mTaskProcessorKey = taskProcessorKey;
    }
    
    @Override
    public void Write(AnalyticsEventEntity entity) {
        Intent i = new Intent(mContext, AnalyticsService.class);
        i.putExtra("Entity", entity);
        i.putExtra("TaskProcessorKey", mTaskProcessorKey);
        // startService only queues the request, so Write returns before the event is processed.
        mContext.startService(i);
    }
}
