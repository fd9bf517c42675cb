package com.ixsarix.core;

/**
 * A service that counts its running operations; each operationStart is matched by an
 * operationEnded.
 */
public interface CommandListener {
    void operationStart(String tag, String eventInfo);

    void operationEnded(String tag, String eventInfo);
}
