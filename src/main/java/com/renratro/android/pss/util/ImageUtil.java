package com.renratro.android.pss.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a screenshot file and decodes it.
 */
public final class ImageUtil
{
    private ImageUtil()
    {
    }

    /** The file's bytes; null when it cannot be read (yet). */
    public static byte[] readBytes(String filePath)
    {
        if (filePath == null)
        {
            return null;
        }
        File file = new File(filePath);
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file))
        {
            int read = 0;
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; )
            {
                read += n;
            }
            return read == bytes.length ? bytes : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** The image; null when the bytes are not one (for example a file still being written). */
    public static Bitmap decodeBitmap(byte[] bytes)
    {
        return bytes == null || bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
