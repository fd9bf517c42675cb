package com.renratro.android.verizon.vmsp.activity;

import com.renratro.android.pss.notification.InAppNotification;
import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.analytics.AnalyticsFilter;

/**
 * Adds the data of the notification the page screen shows to its tracked actions (none before one
 * is loaded).
 */
class NotificationExtraData implements AnalyticsFilter
{
    private final NotificationWebViewActivity activity;

    NotificationExtraData(NotificationWebViewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void apply(AnalyticsEventEntity entity)
    {
        InAppNotification notification = activity.notification;
        if (notification != null)
        {
            notification.getAnalyticFilter().apply(entity);
        }
    }
}
