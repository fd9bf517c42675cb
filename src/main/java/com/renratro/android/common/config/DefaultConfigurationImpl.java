package com.renratro.android.common.config;

import com.renratro.psscore.utils.ConfigurationSource;

/**
 * The configuration source that the program registers: its raw config file.
 */
public class DefaultConfigurationImpl implements ConfigurationSource
{
}
