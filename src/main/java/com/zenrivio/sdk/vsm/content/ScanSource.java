package com.zenrivio.sdk.vsm.content;

/**
 * The item a scan reads: its content type and its name.
 */
public class ScanSource {
    private final String contentType;
    private final String item;

    public ScanSource(String contentType, String item) {
        this.contentType = contentType;
        this.item = item;
    }

    public String getContentType() {
        return contentType;
    }

    public String getItem() {
        return item;
    }
}
