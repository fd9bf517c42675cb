package com.renratro.android.common.rest;

import com.renratro.psscore.utils.ConfigurationManager;

/**
 * The genesis action poll (asked for by push).
 */
public final class GenesisPoller
{
    private GenesisPoller()
    {
    }

    /** Whether the genesis poll is on (configuration "genesis_poll_enabled"). */
    public static final class Settings
    {
        private static final Settings instance = new Settings();

        public static Settings getInstance()
        {
            return instance;
        }

        public boolean isEnabled()
        {
            return ConfigurationManager.getInstance().get("genesis_poll_enabled", Boolean.class, false);
        }
    }
}
