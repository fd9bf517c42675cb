/*
 * Holds one shared Gson instance for the program's JSON serialization.
 */
package com.renratro.android.util.json;

import com.google.gson.Gson;

/**
 * The program's JSON serializer.
 */
public final class JsonUtil
{
    public static final Gson GSON = new Gson();

    private JsonUtil()
    {
    }
}
