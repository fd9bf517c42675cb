package com.zenrivio.wifi.telemetry.data;

/**
 * One threat found on a network, as the daily telemetry reports it.
 */
public class TelemetryEvent {
    private final String trigger;
    private final String label;
    private final String bssid;
    private final String ssid;
    private final long foundTime;

    public TelemetryEvent(String trigger, String label, String bssid, String ssid, long foundTime) {
        this.trigger = trigger;
        this.label = label;
        this.bssid = bssid;
        this.ssid = ssid;
        this.foundTime = foundTime;
    }

    /** The threat type. */
    public String getTrigger() { return trigger; }
    /** What the user did about it. */
    public String getLabel() { return label; }
    /** The access point; the settings hold its location under this key. */
    public String getPrimaryLabel() { return bssid; }
    public String getSecondaryLabel() { return ssid; }
    public long getExtraLabel() { return foundTime; }
}
