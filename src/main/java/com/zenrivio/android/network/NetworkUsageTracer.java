package com.zenrivio.android.network;

import com.zenrivio.debug.Tracer;

/**
 * Whether the network requests and responses are traced (the "NetworkUsage" log tag at info).
 */
public final class NetworkUsageTracer {
    private NetworkUsageTracer() {
    }

    public static boolean isLoggable() {
        return Tracer.isLoggable("NetworkUsage", Tracer.INFO);
    }
}
