package com.renratro.psscore.utils;

/**
 * One source of configuration values for ConfigurationManager.
 */
public interface ConfigurationProvider
{
    Object get(String key);

    void refresh();

    void refreshSynchronously();
}
