/*
 * IntentService that takes one serialized analytics event and a task-processor key from the
 * intent, and passes a one-element list to a report chain on the service's worker thread. Events
 * under the "analytics" key are processed only when the EnableAndroidAnalytics config flag is true
 * (default false); events under other keys always go through. Realtime events go to a handler from
 * PersistenceTaskHandlerFactory, and all others are written to disk with default persister
 * settings. Exceptions from the chain are logged and not rethrown.
 */
package com.renratro.android.psscore.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.renratro.android.psscore.persistence.PersistToDiskTaskHandler;
import com.renratro.android.psscore.persistence.PersistenceTaskHandlerFactory;
import com.renratro.android.psscore.persistence.PersisterSettings;
import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.chain.ReportChain;
import com.renratro.psscore.utils.ConfigurationManager;

import java.util.Arrays;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AnalyticsService extends IntentService {

    public static final String EXTRA_ENTITY = "Entity";
    public static final String EXTRA_TASK_PROCESSOR_KEY = "TaskProcessorKey";

    private static final Logger logger = LoggerFactory.getLogger(AnalyticsService.class);

    public AnalyticsService() {
        super("AnalyticsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AnalyticsEventEntity analyticsEvent = (AnalyticsEventEntity) intent.getSerializableExtra(EXTRA_ENTITY);
        String taskProcessorKey = intent.getStringExtra(EXTRA_TASK_PROCESSOR_KEY);

        // For example, key "analytics" with the flag absent skips the event, while any other key
        // is processed whatever the flag says.
        if (!"analytics".equals(taskProcessorKey)
                || ConfigurationManager.getInstance().get("EnableAndroidAnalytics", Boolean.class, false)) {
            List<AnalyticsEventEntity> entityList = Arrays.asList(analyticsEvent);
            try {
                ReportChain<AnalyticsEventEntity> processor;
                // Realtime means the event's feature-flag value, after AnalyticsHelper's
                // fallbacks, equals "realtime" ignoring case.
                if (AnalyticsHelper.isEventRealtime(analyticsEvent)) {
                    processor = PersistenceTaskHandlerFactory.<AnalyticsEventEntity> newHandler(this, taskProcessorKey);
                } else {
                    processor = new PersistToDiskTaskHandler<AnalyticsEventEntity>(this, taskProcessorKey, PersisterSettings.Default, false);
                }
                processor.handle(entityList);
            } catch (Exception e) {
                logger.error("Failed to send analytics", e);
            }
        }

    }
}
