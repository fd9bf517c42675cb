/*
 * Receives a completed CSP result on the main thread, typed per call.
 */
package com.zenrivio.csp.common.result;

public interface ResultCallback<T extends CspResult> {
    void onResult(T result);
}
