package com.renratro.android.util.exception;

/**
 * A server answer that retrying will not fix (the request was refused).
 */
public class RestException extends Exception
{
    public RestException(String message)
    {
        super(message);
    }
}
