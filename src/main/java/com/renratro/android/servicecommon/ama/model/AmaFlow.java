package com.renratro.android.servicecommon.ama.model;

import com.renratro.android.servicecommon.ama.exception.AmaFlowException;

/**
 * The application flow the account server chose for the user (by its name), or its error.
 */
public class AmaFlow
{
    public AmaFlowException error;
    private final String name;

    public AmaFlow(String name, AmaFlowException error)
    {
        this.name = name;
        this.error = error;
    }

    public String getName()
    {
        return name;
    }
}
