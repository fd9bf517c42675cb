/*
 * Holds one call's status, body and error, and passes itself once to the callback that has been
 * set.
 */
package com.zenrivio.csp.common.result;

import android.os.Handler;
import android.os.Looper;

/**
 * The answer of one CSP call. The callback set on it runs on the main thread once the answer is
 * there.
 */
public class CspResult {
    private Status mStatus;
    private String mData;
    private Exception mError;
    private ResultCallback mCallback;

    public Status getStatus() {
        return mStatus;
    }

    public Exception getError() {
        return mError;
    }

    protected String getData() {
        return mData;
    }

    public synchronized void setResultCallback(ResultCallback callback) {
        mCallback = callback;
        deliver();
    }

    public synchronized void complete(int code, String data, Exception error) {
        mStatus = new Status(code);
        mData = data;
        // A given exception is kept. Otherwise only code 200 leaves no error, so 404 with body "x"
        // gets "CSP service answered 404: x".
        mError = error != null || code == 200 ? error : new Exception("CSP service answered " + code + ": " + data);
        deliver();
    }

    @SuppressWarnings("unchecked")
    private void deliver() {
        if (mStatus != null && mCallback != null) {
            final ResultCallback callback = mCallback;
            // Delivery needs both a status and a callback, so it fires in whichever order they
            // arrive. Clearing the callback means each callback that is set runs at most once.
            mCallback = null;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(this));
        }
    }
}
