package com.renratro.android.common.ui.receivers;

/**
 * Hears the result of a memory scan.
 */
public interface MemoryScanCallback<T> {
    void onResult(T result);
}
