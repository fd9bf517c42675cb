package com.renratro.android.servicecommon.ack;

/**
 * An acknowledgement that could not be sent.
 */
public class OperationException extends Exception
{
    public OperationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
