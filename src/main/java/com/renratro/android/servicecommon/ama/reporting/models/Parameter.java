package com.renratro.android.servicecommon.ama.reporting.models;

/**
 * One answer reported with a survey: the question id and the value given.
 */
public class Parameter
{
    private final String name;
    private String value;

    public Parameter(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
