package com.renratro.android.servicecommon.ama.service.request.param;

/**
 * One named value sent with an account request (a security question, its answer, ...).
 */
public class FlowParam
{
    private final String name;
    private final String value;

    public FlowParam(String name, String value)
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
}
