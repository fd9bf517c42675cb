package com.elmetor.analytics.api;

import android.content.Context;

import com.elmetor.analytics.api.trackers.ScreenTracker;
import com.elmetor.analytics.api.trackers.UserAttributes;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.exception.InitializationException;

/**
 * The analytics API: initialise once with a configuration, then build a tracker and finish it.
 * Trackers finished before initialisation are kept and sent when it is done.
 */
public final class Track {
    private Track() {
    }

    public static void initialize(Context context, IConfigurationManager configurationManager) throws InitializationException {
        AnalyticsContext.getContext().initialize(context.getApplicationContext(), configurationManager.getConfiguration());
    }

    public static UserAttributes userAttribute() {
        return new UserAttributes();
    }

    public static ScreenTracker screen(String name) {
        return new ScreenTracker(name);
    }
}
