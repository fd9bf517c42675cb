package com.zenrivio.AppPrivacy.config;

import com.zenrivio.AppPrivacy.sdk.Constants;

/**
 * App privacy scheduled scan configuration
 *
 * interval:
 *      determine if the app privacy auto scan is enabled:
 *      0: disabled
 *      1: daily
 *      2: weekly
 *
 * triggerDate:
 *      When interval is "weekly", this field determines which week day (1..7) to execute app privacy scan.
 *
 * triggerTime:
 *      the time of one day, in seconds, to execute app privacy scan.
 *
 *      Example:  7 AM = 7 * 3600 = 25200
 *                3 AM = 3 * 3600 = 10800
 *                0 AM = 0
 */
public class PrivacyOssConfig {
    /**
     * The no-arg constructor leaves interval daily and triggerDate 0. isValid rejects that until
     * triggerDate is set to 1..7.
     */
    public int interval = 1;
    public int  triggerDate = 0;
    public long triggerTime = 0;
    public boolean scanDownloadedApps = false;
    public boolean mShouldPostponeByTraffic;

    /**
     * Seconds in a day, 24*60*60 = 86400. triggerTime must be below it, so 86399 (23:59:59) is the
     * last accepted value.
     */
    private static int triggerTimeLimit = 24*60*60;

    public PrivacyOssConfig() {}

    /**
     * Out-of-range arguments become 0 instead of throwing. Zero is valid for interval (never) and
     * triggerTime (midnight), but not for triggerDate. A config built with a bad day therefore
     * fails isValid.
     */
    public PrivacyOssConfig(int newInterval, int newTriggerDate, long newTriggerTime) {
        this.interval = isValidInterval(newInterval) ? newInterval : 0;
        this.triggerDate = isValidTriggerDate(newTriggerDate) ? newTriggerDate : 0;
        this.triggerTime = isValidTriggerTime(newTriggerTime) ? newTriggerTime : 0;
    }

    static boolean isValidTriggerDate(int triggerDate) {
        return (triggerDate >= 1) && (triggerDate <= 7);
    }

    static boolean isValidTriggerTime(long triggerTime) {
        return (triggerTime >=0) && (triggerTime < triggerTimeLimit);
    }

    /**
     * All three fields must be in range, and triggerDate is checked even for daily or never
     * intervals. A null argument throws NullPointerException.
     */
    static boolean isValid(PrivacyOssConfig ossConfig) {
        return (isValidInterval(ossConfig.interval) &&
                isValidTriggerDate(ossConfig.triggerDate) &&
                isValidTriggerTime(ossConfig.triggerTime));
    }

    static boolean isValidInterval(int interval) {
        return ((interval == Constants.PRIVACY_OSS_INTERVAL_DAILY) ||
                (interval == Constants.PRIVACY_OSS_INTERVAL_NEVER) ||
                (interval == Constants.PRIVACY_OSS_INTERVAL_WEEKLY));
    }

    /**
     * Only interval, triggerDate and triggerTime are compared. Configs that differ only in
     * scanDownloadedApps or mShouldPostponeByTraffic are equal.
     */
    @Override
    public boolean equals(Object object) {

        return (object != null &&
                object instanceof PrivacyOssConfig &&
                this.interval == ((PrivacyOssConfig) object).interval &&
                this.triggerDate == ((PrivacyOssConfig) object).triggerDate &&
                this.triggerTime == ((PrivacyOssConfig) object).triggerTime);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31*result + interval;
        result = 31*result + triggerDate;
        // Folds the long into an int the same way Long.hashCode does, keeping hashCode consistent
        // with equals over the same three fields.
        result = 31*result + (int)(triggerTime ^ (triggerTime >>> 32));

        return result;
    }

    @Override
    public String toString() {
        return "interval = "+interval+" triggerDate = " + triggerDate + " triggerTime = " + triggerTime;
    }
}
