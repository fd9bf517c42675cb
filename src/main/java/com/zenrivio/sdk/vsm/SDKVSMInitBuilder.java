package com.zenrivio.sdk.vsm;

/**
 * The client's hook into the virus scan module's initialization.
 */
public interface SDKVSMInitBuilder {
    void onInitializationBegin();

    void onInitializationEnd();
}
