package com.renratro.android.verizon.vmsp.feature;

import java.util.BitSet;

/**
 * The program's features turned on or off by number (3 recent events, 4 location, 6 auto backup).
 */
public final class FeatureFlags
{
    private static final BitSet ENABLED = new BitSet();

    private FeatureFlags()
    {
    }

    public static synchronized void setEnabled(int feature, boolean enabled)
    {
        ENABLED.set(feature, enabled);
    }
}
