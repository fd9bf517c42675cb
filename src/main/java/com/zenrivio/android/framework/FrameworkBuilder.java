package com.zenrivio.android.framework;

import java.util.Collection;

/**
 * Adds composites to a framework service: each composite is handed to the service named
 * {@link #getServiceName(String)} (an {@link ItemInflater.Parent}). A composite that is itself a
 * FrameworkBuilder is built in turn.
 */
public interface FrameworkBuilder {
    String getServiceName(String name);

    Collection<Object> getComposites();
}
