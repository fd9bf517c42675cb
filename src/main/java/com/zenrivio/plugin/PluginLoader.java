package com.zenrivio.plugin;

import android.content.res.Resources;

/**
 * A loaded plugin: where it came from, its classes (if any) and the resources that override the
 * app's own.
 */
public abstract class PluginLoader {
    private final String mUri;
    private final ClassLoader mClassLoader;

    protected PluginLoader(String uri, ClassLoader classLoader) {
        mUri = uri;
        mClassLoader = classLoader;
    }

    public String getUri() {
        return mUri;
    }

    /** Null when the plugin brings no classes. */
    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    /** The resources that override those of the given app resources, or null for none. */
    public abstract Resources getOverlayResources(PluginResources resources);
}
