/*
 * Gzips a byte array in memory and turns any IOException into a RequestFailedException.
 */
package com.renratro.android.util.compression;

import com.renratro.android.util.exception.RequestFailedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of request bodies.
 */
public final class GzipUtil
{
    private GzipUtil()
    {
    }

    public static byte[] compress(byte[] data) throws RequestFailedException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream before toByteArray runs; closing writes the
        // gzip trailer, so reading the buffer any earlier would give incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out))
        {
            gzip.write(data);
        }
        catch (IOException e)
        {
            throw new RequestFailedException("failed to compress data", e);
        }
        return out.toByteArray();
    }
}
