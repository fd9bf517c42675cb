package com.renratro.android.util.util;

import android.util.Base64;

/**
 * Encodes bytes as Base64 text, in the URL-safe alphabet when asked (for a URL parameter).
 */
public final class ByteEncoder
{
    private ByteEncoder()
    {
    }

    public static String encode(byte[] data, boolean urlSafe)
    {
        return Base64.encodeToString(data, urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
    }
}
