package com.zenrivio.app;

/**
 * An activity plugin that a {@link PluginFactory} makes.
 */
public interface Plugin extends ActivityPlugin {
}
