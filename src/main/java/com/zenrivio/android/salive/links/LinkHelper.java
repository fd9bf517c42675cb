package com.zenrivio.android.salive.links;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the parameters of the web protection's own links ("scheme:path?a=1&b=2") and keeps which
 * of them were used: a consumed link gives no parameters any more.
 */
public final class LinkHelper {
    private static final String PREFS = "sa.links";
    private static final String CONSUMED = "consumed";
    private static LinkHelper sInstance;
    private final SharedPreferences mPrefs;

    private LinkHelper(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized LinkHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LinkHelper(context);
        }
        return sInstance;
    }

    public String getParameter(Uri link, String name) {
        if (isConsumed(link)) {
            return null;
        }
        String part = link.getEncodedSchemeSpecificPart();
        int query = part == null ? -1 : part.indexOf('?');
        if (query < 0) {
            return null;
        }
        for (String pair : part.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && Uri.decode(pair.substring(0, eq)).equals(name)) {
                return Uri.decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    public synchronized void consume(Uri link) {
        Set<String> consumed = new HashSet<String>(mPrefs.getStringSet(CONSUMED, new HashSet<String>()));
        consumed.add(link.toString());
        mPrefs.edit().putStringSet(CONSUMED, consumed).commit();
    }

    private synchronized boolean isConsumed(Uri link) {
        return mPrefs.getStringSet(CONSUMED, new HashSet<String>()).contains(link.toString());
    }
}
