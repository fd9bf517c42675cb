package com.renratro.android.servicecommon.ama.exception;

/**
 * The account refused the password (PIN) given.
 */
public class LoginException extends Exception
{
    public LoginException(String message)
    {
        super(message);
    }

    /** The server's "unavailable" answer behind the refusal; null when there was none. */
    public com.renratro.android.util.exception.ServerUnavailableException exception;
}
