package com.renratro.android.util.util;

import java.security.SecureRandom;

/**
 * Makes the random device password set after too many wrong ones.
 */
public final class RemoveButtonListener
{
    private static final SecureRandom random = new SecureRandom();

    private RemoveButtonListener()
    {
    }

    public static String generateRandomPassword()
    {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++)
        {
            password.append(random.nextInt(10));
        }
        return password.toString();
    }
}
