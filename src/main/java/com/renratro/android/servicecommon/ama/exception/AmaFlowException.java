package com.renratro.android.servicecommon.ama.exception;

/**
 * An application flow the account server could not give, with its error text and code.
 */
public class AmaFlowException extends Exception
{
    private final int errorCode;

    public AmaFlowException(String errorMessage, int errorCode)
    {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorMessage()
    {
        return getMessage();
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
