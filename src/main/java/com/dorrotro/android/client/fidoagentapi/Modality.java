package com.dorrotro.android.client.fidoagentapi;

/**
 * Kinds of user verification that a filter chain can ask the agent for.
 */
public enum Modality {
    PIN("pin"), FINGERPRINT("fingerprint"), FACE("face"), SILENT("silent");

    private final String value;

    Modality(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
