package com.dorrotro.android.client.fidoagentapi;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set of every message and file that the SDK reads and writes.
 */
public final class Charsets {
    public static final Charset utf8Charset = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
