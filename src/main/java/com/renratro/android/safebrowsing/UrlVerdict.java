package com.renratro.android.safebrowsing;

/**
 * The reputation server's verdict on a URL: a threat type ("malware", "phishing") or none.
 */
public class UrlVerdict
{
    private final String threatType;

    public UrlVerdict(String threatType)
    {
        this.threatType = threatType;
    }

    public String getThreatType()
    {
        return threatType;
    }

    public boolean isThreat()
    {
        return threatType != null && !"none".equals(threatType);
    }
}
