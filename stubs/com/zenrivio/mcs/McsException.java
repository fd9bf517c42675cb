// Stand-in for the native scan engine's error type (the engine library is not available).
package com.zenrivio.mcs;

public class McsException extends Exception {
    private final int module;
    private final int error;

    public McsException(int module, int error) {
        this(module, error, "MCS error " + error);
    }

    public McsException(int module, int error, String message) {
        super(message);
        this.module = module;
        this.error = error;
    }

    public int getModule() {
        return module;
    }

    public int getError() {
        return error;
    }
}
