package com.renratro.psscore.utils;

import java.util.Comparator;

/**
 * Orders configuration providers: the built-in defaults come last, so any other source overrides
 * them; others keep the order they were added in.
 */
public class ProviderPriorityComparator implements Comparator<ConfigurationProvider>
{
    @Override
    public int compare(ConfigurationProvider a, ConfigurationProvider b)
    {
        return rank(a) - rank(b);
    }

    private static int rank(ConfigurationProvider provider)
    {
        return provider instanceof HardcodedConfigurationProvider ? 1 : 0;
    }
}
