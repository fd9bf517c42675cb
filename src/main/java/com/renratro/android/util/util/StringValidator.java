/*
 * An email passes only when it is not null and fully matches Android's EMAIL_ADDRESS pattern.
 */
package com.renratro.android.util.util;

import android.util.Patterns;

/**
 * Checks of what the user typed.
 */
public final class StringValidator
{
    private StringValidator()
    {
    }

    public static boolean isValidEmail(String email)
    {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
