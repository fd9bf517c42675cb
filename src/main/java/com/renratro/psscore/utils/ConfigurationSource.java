package com.renratro.psscore.utils;

/**
 * The source of the program's configuration, as registered with the service locator.
 */
public interface ConfigurationSource
{
}
