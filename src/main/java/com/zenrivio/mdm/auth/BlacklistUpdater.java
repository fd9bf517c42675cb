/*
 * Reads a raw text resource into a set of vendor ids and stores it in private shared preferences,
 * where the package-level check looks ids up by exact match. Each update replaces the whole stored
 * set.
 */
package com.zenrivio.mdm.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the vendor-key blacklist (one vendor id a line, '#' starts a comment) that
 * MdmAuthServer checks, updated from a raw resource.
 */
public class BlacklistUpdater {
    private static final String PREFS = "mdm_auth";
    private static final String KEY_BLACKLIST = "vk_blacklist";

    private final Context mContext;
    private final int mRawId;

    private BlacklistUpdater(Context context, int rawId) {
        mContext = context.getApplicationContext();
        mRawId = rawId;
    }

    public static BlacklistUpdater forRawResource(Context context, int rawId) {
        return new BlacklistUpdater(context, rawId);
    }

    /** Replaces the stored blacklist with the resource's list. */
    public void update() throws IOException {
        // A set, so a vendor listed twice is stored once.
        Set<String> ids = new HashSet<String>();
        InputStream in = mContext.getResources().openRawResource(mRawId);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                // Drops everything from the first '#' and trims, so "acme  # old" gives "acme". A
                // line that is only a comment becomes empty and is skipped.
                String id = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        } finally {
            // Runs even when reading throws. The exception then propagates before the write below,
            // so the stored list stays as it was.
            in.close();
        }
        prefs(mContext).edit().putStringSet(KEY_BLACKLIST, ids).apply();
    }

    static boolean isBlacklisted(Context context, String vendorId) {
        // Before any update, the default empty set answers false for every id.
        return prefs(context).getStringSet(KEY_BLACKLIST, new HashSet<String>()).contains(vendorId);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
