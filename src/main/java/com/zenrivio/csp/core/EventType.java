package com.zenrivio.csp.core;

/**
 * System events that the CSP client passes on to its service.
 */
public enum EventType {
    INITIALIZE, NETWORK_AVAILABLE, DEVICE_REBOOT, LOCALE_CHANGE
}
