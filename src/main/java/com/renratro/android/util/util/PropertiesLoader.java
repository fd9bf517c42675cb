/*
 * Reads a raw resource as Java properties and returns them; a failure to read or find the resource
 * becomes ApiException.
 */
package com.renratro.android.util.util;

import android.content.Context;

import com.renratro.android.util.exception.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties file from a raw resource.
 */
public final class PropertiesLoader
{
    private PropertiesLoader()
    {
    }

    public static Properties load(Context context, int rawId) throws ApiException
    {
        Properties properties = new Properties();
        // try-with-resources closes the resource stream even when load fails.
        try (InputStream in = context.getResources().openRawResource(rawId))
        {
            properties.load(in);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, so an unknown resource id, which throws
            // Resources.NotFoundException, also ends as ApiException.
            throw new ApiException("cannot load raw resource " + rawId, e);
        }
        return properties;
    }
}
