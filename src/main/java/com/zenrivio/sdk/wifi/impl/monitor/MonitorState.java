/*
 * States a monitor can be in, declared as Idle, Starting, Running.
 */
package com.zenrivio.sdk.wifi.impl.monitor;

public enum MonitorState {
    Idle, Starting, Running
}
