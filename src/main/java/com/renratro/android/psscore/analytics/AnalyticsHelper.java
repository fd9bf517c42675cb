package com.renratro.android.psscore.analytics;

import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.utils.ConfigurationManager;

public class AnalyticsHelper {
    /**
     * Only the value "realtime", in any case, counts as realtime. "batch", "off" and unknown
     * values do not.
     */
    public static boolean isEventRealtime(AnalyticsEventEntity entity) {
        String value = getFeatureFlagValue(entity);
        return "realtime".equalsIgnoreCase(value);
    }

    public static boolean isEventEnabled(AnalyticsEventEntity entity) {
        String value = getFeatureFlagValue(entity);
        // Every value except "off" counts as enabled, including misspelled or unknown values.
        return !"off".equalsIgnoreCase(value);
    }

    public static boolean isEventEnabled(String scope, String name, String defaultValue) {
        String featureFlagName = getFeatureFlagName(scope, name);

        String value = getFeatureFlagValue(featureFlagName, defaultValue);
        return !"off".equalsIgnoreCase(value);
    }

    /**
     * Returns the name of the feature flag for a given event name.
     * 
     * @param scope
     *            The scope of the event.
     * @param eventName
     *            The name of the event.
     * @returns The corresponding feature flag name for a given event name.
     */
    public static String getFeatureFlagName(String scope, String eventName) {
        // For example, scope "Main" and event "Show" give "AnalyticEvent_Main_Show". A null scope
        // gives "AnalyticEvent_Show".
        String name = scope != null ? scope + "_" + eventName : eventName;
        return "AnalyticEvent_" + name;
    }

    /**
     * Returns a value from the feature flag for a given event in the 'batch', 'realtime' or 'off' format. If the feature flag is not present, the
     * value from 'AnalyticEventDefault' is returned. If the feature flag 'AnalyticEventDefault' is not present, the values of the defaultValue is
     * returned. If null, then the value from the shouldSendReportsAfterCollecting feature flag is returned as 'batch' or 'realtime' value.
     * 
     * @param featureFlag
     *            The name of the feature flag.
     * @param defaultValue
     *            The default value to be used if the feature flag is not present.
     * @returns The feature flag value or the default value. Possible values: 'batch', 'realtime' or 'off'.
     */
    public static String getFeatureFlagValue(String featureFlag, String defaultValue) {
        String featureFlagValue = ConfigurationManager.getInstance().get(featureFlag, String.class, null);

        // if the feature flag is not present, use the value from 'AnalyticEventDefault'
        if (featureFlagValue == null) {
            featureFlagValue = ConfigurationManager.getInstance().get("AnalyticEventDefault", String.class, null);
            // if 'AnalyticEventDefault' is not present, use the value from the defaultValue
            featureFlagValue = featureFlagValue != null ? featureFlagValue : defaultValue;
            if (featureFlagValue == null) {
                // if the defaultValue is null, use the value of the shouldSendReportsAfterCollecting feature flag
                Boolean isEventBatchEnabled = ConfigurationManager.getInstance().get("shouldSendReportsAfterCollecting",
                        Boolean.class, true);
                featureFlagValue = isEventBatchEnabled ? "realtime" : "batch";
            }
        }

        // This never returns null. The last fallback always picks one of two literals.
        return featureFlagValue;
    }

    /**
     * Returns a value from the feature flag for a given event in the 'batch', 'realtime' or 'off' format. If the feature flag is not present, the
     * value from 'AnalyticEventDefault' is returned. If the feature flag 'AnalyticEventDefault' is not present, the value from the
     * shouldSendReportsAfterCollecting feature flag is returned as 'batch' or 'realtime' value.
     * 
     * @param entity
     *            The event entity.
     * @returns The feature flag value or the default value. Possible values: 'batch', 'realtime' or 'off'.
     */
    public static String getFeatureFlagValue(AnalyticsEventEntity entity) {
        String featureFlag = getFeatureFlagName(entity);

        // With a null default, an event with neither its own flag nor AnalyticEventDefault always
        // falls through to shouldSendReportsAfterCollecting.
        return getFeatureFlagValue(featureFlag, null);
    }

    /**
     * Returns the name of the feature flag for a given event entity.
     * 
     * @param entity
     *            The event entity.
     * @returns The corresponding feature flag name for a given event entity.
     */
    public static String getFeatureFlagName(AnalyticsEventEntity entity) {
        return getFeatureFlagName(entity.Scope, entity.Name);
    }

    /**
     * Creates a StubAnalyticsDispatcher instance that can be used instead of an AnalyticsDispatcher interface.
     */
    public static AnalyticsDispatcher createStubAnalyticsDispatcher() {
        // Each call returns a new, stateless instance.
        return new StubAnalyticsDispatcher();
    }
}
