package com.zenrivio.dsf.scan.core;

/**
 * Enumerates the objects of one content type (null: several types) for a scan.
 */
public interface ContentEnumerator {
    void close();

    String getEnumeratorName();

    String getSupportedContentType();

    float getWeight();

    boolean hasNext();

    ScanObj next();

    void open();

    void reset();
}
