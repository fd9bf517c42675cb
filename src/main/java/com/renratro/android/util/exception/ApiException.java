package com.renratro.android.util.exception;

/**
 * A failed call to a server or a failed load of the program's own settings.
 */
public class ApiException extends Exception
{
    public ApiException(String message)
    {
        super(message);
    }

    public ApiException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
