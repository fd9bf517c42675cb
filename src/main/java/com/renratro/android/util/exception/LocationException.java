package com.renratro.android.util.exception;

/**
 * The stored locations could not be read or written.
 */
public class LocationException extends Exception
{
    public LocationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
