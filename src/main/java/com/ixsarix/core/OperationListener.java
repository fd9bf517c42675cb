package com.ixsarix.core;

import androidx.work.Data;

/**
 * A worker that counts its running operations; each operationStart is matched by an
 * operationEnded, which hands on the worker's input data.
 */
public interface OperationListener {
    void operationStart(String tag, String eventInfo);

    void operationEnded(String tag, String eventInfo, Data data);
}
