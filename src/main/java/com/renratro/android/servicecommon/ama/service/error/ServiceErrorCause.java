package com.renratro.android.servicecommon.ama.service.error;

/**
 * Why the account server refused a call, with the text to show the user.
 */
public class ServiceErrorCause extends Exception
{
    private final String errorText;

    public ServiceErrorCause(String errorText)
    {
        super(errorText);
        this.errorText = errorText;
    }

    public String getErrorText()
    {
        return errorText;
    }
}
