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
}
