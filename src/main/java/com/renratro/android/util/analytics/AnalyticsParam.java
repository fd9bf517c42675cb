package com.renratro.android.util.analytics;

/**
 * One named value sent with an analytics event.
 */
public class AnalyticsParam
{
    private final String name;
    private final Object value;

    public AnalyticsParam(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }
}
