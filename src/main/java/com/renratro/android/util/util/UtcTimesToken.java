package com.renratro.android.util.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stream layer of persisted tasks that stamps each file with the UTC time it was written
 * (milliseconds, first 8 bytes); reading skips the stamp.
 */
public final class UtcTimesToken
{
    private UtcTimesToken()
    {
    }

    public static OutputStream wrapOutputStream(OutputStream out) throws IOException
    {
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(System.currentTimeMillis());
        data.flush();
        return out;
    }

    public static InputStream wrapInputStream(InputStream in) throws IOException
    {
        new DataInputStream(in).readLong();
        return new FilterInputStream(in)
        {
        };
    }
}
