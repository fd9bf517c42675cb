/*
 * Holds one upsell stage as read from JSON by Gson. It gives the waiting period before the first
 * notification, the gap between notifications, the stage length, and the daily start and end times
 * as HH:mm or bare-hour text.
 */
package com.ixsarix.notification.upsellNotificationHelper;

public class UpsellNotificationStage {
    /**
     * Gson maps JSON keys to these snake_case field names, so renaming a field changes the JSON
     * format; getDaysInterval reads day_interval.
     */
    private long day_interval;
    private String end_time;
    private long passive_days;
    private long stage_days;
    private String start_time;

    public long getPassiveDays() {
        return passive_days;
    }

    public long getDaysInterval() {
        return day_interval;
    }

    public long getStageDays() {
        return stage_days;
    }

    public String getStartTime() {
        return start_time;
    }

    public String getEndTime() {
        return end_time;
    }

    @Override
    public String toString() {
        return "UpsellNotificationStage [passive_days=" + passive_days + ", day_interval=" + day_interval
                + ", stage_days=" + stage_days + ", start_time=" + start_time + ", end_time=" + end_time + "]";
    }
}
