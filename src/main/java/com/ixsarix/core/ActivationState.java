package com.ixsarix.core;

/**
 * A stop flag shared by a long transfer (backup, restore, data post) and whoever may cancel it.
 */
public class ActivationState {
    private volatile boolean stopRequested = false;

    public void cancel() {
        stopRequested = true;
    }

    public void requestStop() {
        cancel();
    }

    public void resume() {
        stopRequested = false;
    }

    public void reset() {
        resume();
    }

    public boolean isCancelled() {
        return stopRequested;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }
}
