package com.zenrivio.dsf.common;

/**
 * Kinds of content that the scan framework enumerates and scans.
 */
public enum ContentType {
    APP("app"),
    FILE("file"),
    SMS("sms"),
    MMS("mms");

    private final String typeString;

    ContentType(String typeString) {
        this.typeString = typeString;
    }

    public String getTypeString() {
        return typeString;
    }
}
