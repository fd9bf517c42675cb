package com.zenrivio.framework;

import android.util.Log;
import com.zenrivio.debug.Tracer;

public abstract class StatefulDelegable implements Delegable {
    private boolean initialized = false;

    /**
     * Returns whether initialize() has run. If it has not, it logs a stack trace to find the
     * caller instead of throwing.
     */
    protected boolean checkInitialized() {
        if (!this.initialized && Tracer.isLoggable("StatefulDelegable", Log.WARN)) Tracer.w("StatefulDelegable", "initializationCheck()",
                new Exception(getName() + " hasn't been initialized yet!"));
        return this.initialized;
    }

    public void initialize() {
        this.initialized = true;
    }

    /**
     * reset does not clear the initialized flag.
     */
    public void reset() { }

    public void onConfigurationChanged() { }

    public void onLowMemory() { }
}
