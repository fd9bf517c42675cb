package com.renratro.psscore.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The identities and metadata that every analytics event of the program carries.
 */
public class AnalyticsContext
{
    private final Map<String, String> identities = new HashMap<String, String>();
    private final Map<String, Object> metaData = new HashMap<String, Object>();

    public Map<String, String> getIdentities()
    {
        return identities;
    }

    public Map<String, Object> getMetaData()
    {
        return metaData;
    }
}
