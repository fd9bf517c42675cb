package com.zenrivio.sdk.vsm.builder;

/**
 * The client's settings for the virus scan module.
 */
public class VSMSDKConfig {
    public String instanceId;
    public boolean disableAutoTelemetry;
}
