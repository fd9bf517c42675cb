package com.renratro.android.security.action;

import java.io.Serializable;

/**
 * A security action handed to a security service with its intent (its name, e.g. "pushEvents").
 */
public class SecurityAction implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String action;

    public SecurityAction(String action)
    {
        this.action = action;
    }

    public String getAction()
    {
        return action;
    }
}
