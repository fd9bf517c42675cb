/*
 * Maps server error codes to their providers in a SparseArray keyed by each provider's getCode.
 */
package com.zenrivio.verizon.web.models;

import android.util.SparseArray;

/**
 * The known server error codes, by value.
 */
public class ErrorCodeRegistry {

    private final SparseArray<ErrorCodeProvider> codes = new SparseArray<ErrorCodeProvider>();

    public void register(ErrorCodeProvider code) {
        // Registering a second provider with the same code replaces the first; get returns null
        // for a code never registered.
        codes.put(code.getCode(), code);
    }

    public ErrorCodeProvider get(int code) {
        return codes.get(code);
    }
}
