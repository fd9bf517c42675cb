package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Keeps app reputations in the app's preferences; safe apps for a week, unknown and risky ones
 * for a day.
 */
public class ReputationStoreImpl implements ReputationStore {
    private static final long HOUR = 3600L * 1000L;
    private final SharedPreferences prefs;

    ReputationStoreImpl(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloudscan_reputations", Context.MODE_PRIVATE);
    }

    public void initialize() {
        if (!getCurrentLocale().equals(prefs.getString("#locale", getCurrentLocale()))) {
            clear();
        }
        prefs.edit().putString("#locale", getCurrentLocale()).apply();
    }

    public String getCurrentLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public String getLocale() {
        return prefs.getString("#locale", getCurrentLocale());
    }

    @Override
    public long getUnknownTtl() {
        return 24 * HOUR;
    }

    @Override
    public long getGoodTtl() {
        return 168 * HOUR;
    }

    @Override
    public long getRiskyTtl() {
        return 24 * HOUR;
    }

    @Override
    public synchronized AppReputation getAppReputation(String pkgName) {
        String stored = prefs.getString(pkgName, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(stored);
            AppReputation rep = new AppReputation(pkgName);
            rep.rating = o.getInt("rating");
            rep.notableFlag = o.optInt("notable", 0);
            rep.lastUpdateTime = o.getLong("time");
            rep.setLocale(o.getString("locale"));
            JSONObject t = o.optJSONObject("threat");
            if (t != null) {
                rep.threatInfo = new AppReputation.ThreatInfo();
                rep.threatInfo.type = t.getInt("type");
                rep.threatInfo.name = t.optString("name", null);
                rep.threatInfo.variant = t.optString("variant", null);
            }
            return rep.isExpired(this) ? null : rep;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public synchronized void putAppReputation(AppReputation rep) {
        try {
            JSONObject o = new JSONObject().put("rating", rep.rating).put("time", rep.lastUpdateTime)
                    .put("locale", rep.locale).put("notable", rep.notableFlag);
            if (rep.threatInfo != null) {
                o.put("threat", new JSONObject().put("type", rep.threatInfo.type).put("name", rep.threatInfo.name)
                        .put("variant", rep.threatInfo.variant));
            }
            prefs.edit().putString(rep.pkgName, o.toString()).apply();
        } catch (JSONException e) {
            // not cached
        }
    }

    @Override
    public synchronized void clear() {
        prefs.edit().clear().apply();
    }
}
