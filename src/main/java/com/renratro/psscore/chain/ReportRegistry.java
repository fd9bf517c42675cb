/*
 * A static map from key to report chain, shared across the process. Registering a key again
 * replaces its handler, and an unknown key gives null. Both methods lock the class.
 */
package com.renratro.psscore.chain;

import java.util.HashMap;
import java.util.Map;

/**
 * The report handlers of the program, by key.
 */
public final class ReportRegistry
{
    private static final Map<String, ReportChain<?>> handlers = new HashMap<String, ReportChain<?>>();

    private ReportRegistry()
    {
    }

    public static synchronized void register(String key, ReportChain<?> handler)
    {
        handlers.put(key, handler);
    }

    public static synchronized ReportChain<?> getHandler(String key)
    {
        return handlers.get(key);
    }
}
