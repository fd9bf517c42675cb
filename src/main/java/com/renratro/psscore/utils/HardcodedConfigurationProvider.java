/*
 * A configuration provider that answers from a fixed in-memory table of defaults. Keys are
 * lowercased both when stored and when looked up, so lookups ignore case. refresh and
 * refreshSynchronously do nothing because the table never changes after construction.
 */
package com.renratro.psscore.utils;

import java.util.HashMap;

public class HardcodedConfigurationProvider implements ConfigurationProvider
{
    private final HashMap<String, Object> knownSettings = new HashMap<String, Object>();

    public HardcodedConfigurationProvider()
    {
        // 28800000 ms is 8 hours (8 * 60 * 60 * 1000).
        put("Mobile_ReportFrequency", 28800000L);

        // Registers the same value for the bare prefix and for the prefix followed by the text
        // null.
        put("Mobile_ReportFrequency_", 28800000L);
        put("Mobile_ReportFrequency_null", 28800000L);

        // Bluetooth
        put("Mobile_Report_IsEnabled_bluetooth", false);

        // Mobile_Report_IsEnabled_wifi
        put("Mobile_Report_IsEnabled_wifi", false);

        // The L suffix makes these Long values in milliseconds: 30 minutes is 1800000, 3 hours is
        // 10800000, 24 hours is 86400000 and 8 hours is 28800000.
        put("Mobile_ReportFrequency_batterystatus", 30 * 60 * 1000L);
        put("Mobile_ReportFrequency_applicationsusagereport", 3 * 60 * 60 * 1000L);
        put("Mobile_ReportFrequency_overview", 24 * 60 * 60 * 1000L);
        put("Mobile_ReportFrequency_settings", 8 * 60 * 60 * 1000L);
        put("Mobile_ReportFrequency_networkusage", 8 * 60 * 60 * 1000L);
        // Stored as an Integer, and the next value as a String; a caller asking
        // ConfigurationManager for another type goes through ConfigurationValueConverter, e.g.
        // "900000" to Long through stringToLong.
        put("Mobile_MinIntervalBetweenCollectionsInMinutes_batteryusage", 20);
        put("CollectBatteryStatusItemInterval", "900000");
    }

    private void put(final String key, final Object value)
    {
        this.knownSettings.put(key.toLowerCase(), value);
    }

    @Override
    public Object get(String key) {
        // Unknown keys return null; a null key throws NullPointerException from toLowerCase.
        if (this.knownSettings.containsKey(key.toLowerCase())) {
            return this.knownSettings.get(key.toLowerCase());
        }

        return null;
    }

    @Override
    public void refresh() { }

    @Override
    public void refreshSynchronously() { }
}
