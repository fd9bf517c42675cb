package com.zenrivio.report;

/**
 * Sends reports to the registered report channels.
 */
public interface ReportSession {
    /**
     * Whether reporting channels are on before any stored setting says otherwise.
     */
    boolean defaultEnabled = true;

    boolean isEnabled();

    void send(Report report);
}
