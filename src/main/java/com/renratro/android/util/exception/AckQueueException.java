package com.renratro.android.util.exception;

/**
 * The action or acknowledgement queue could not be opened or written.
 */
public class AckQueueException extends Exception
{
    public AckQueueException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
