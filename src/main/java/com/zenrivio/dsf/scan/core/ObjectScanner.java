package com.zenrivio.dsf.scan.core;

import java.util.List;

/**
 * Scans objects of the content types it supports and reports each result through its ScanCB.
 * Critical scanners decide the result; reference scanners only add to it.
 */
public interface ObjectScanner {
    interface ScanCB {
        void finished(ObjectScanner scanner, ScanObj obj, InfectedObj infectedObj, boolean clean);

        void scanning(ObjectScanner scanner, ScanObj obj, String status, long timeMillis);

        void error(ObjectScanner scanner, ScanObj obj, String error);

        void report(ObjectScanner scanner, ScanObj obj);
    }

    void abort();

    void close();

    void flush();

    int getPriority();

    String getScannerName();

    List<String> getSupportedContentTypes();

    int getTimeOutVal();

    int getWeight();

    boolean isBatchMode();

    boolean isCritical();

    void open();

    void scan(ScanObj scanObj);

    void setScanCB(ScanCB cb);

    void setTimeoutVal(int timeout);
}
