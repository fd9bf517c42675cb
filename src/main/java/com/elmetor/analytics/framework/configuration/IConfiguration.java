package com.elmetor.analytics.framework.configuration;

import java.util.List;

/**
 * A node of the analytics configuration.
 */
public interface IConfiguration {
    /** The text of a key of this node, or null. */
    String getValue(String key);

    /** The child node of a key, or null. */
    IConfiguration getConfiguration(String key);

    /** The nodes of an array under a key; empty if there is none. */
    List<IConfiguration> getConfigurations(String key);
}
