package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the program tells its analytics about itself: identity, carrier, country, start counts.
 */
public class AnalyticsTracker
{
    private static AnalyticsTracker instance;
    private Context appContext;
    private final SharedPreferences prefs;

    private AnalyticsTracker(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("analytics_tracker", Context.MODE_PRIVATE);
    }

    public static synchronized AnalyticsTracker getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public boolean isEnabled()
    {
        return prefs.getBoolean("enabled", false);
    }

    public void setAppIdentity(String identity)
    {
        prefs.edit().putString("app_identity", identity).apply();
    }

    /** How long a screen was shown (milliseconds), and whether it was left for the next step. */
    public void trackScreenTime(String screen, boolean completed, long millis)
    {
        prefs.edit().putLong("screen_time." + screen, millis).putBoolean("screen_completed." + screen, completed).apply();
    }

    public void trackScreenDuration(String screen, boolean completed, long millis)
    {
        trackScreenTime(screen, completed, millis);
    }

    /** The screen was left with back after the time shown. */
    public void trackScreenExit(String screen, long millis)
    {
        prefs.edit().putLong("screen_exit." + screen, millis).apply();
    }

    /** An upgrade was tried again: counted. */
    public void trackRetry()
    {
        prefs.edit().putInt("upgrade_retries", prefs.getInt("upgrade_retries", 0) + 1).apply();
    }

    /** An upgrade went through: counted. */
    public void trackSuccess()
    {
        prefs.edit().putInt("upgrade_successes", prefs.getInt("upgrade_successes", 0) + 1).apply();
    }

    /** The user (device id) the analytics are told about. */
    public void trackUser(String userId)
    {
        prefs.edit().putString("user_id", userId).apply();
    }

    public void setCarrierId(String carrierId)
    {
        prefs.edit().putString("carrier_id", carrierId).apply();
    }

    public void setHomeCountry(String homeCountry)
    {
        prefs.edit().putString("home_country", homeCountry).apply();
    }

    public void setStartupInfo(int actionCount, String appVersion)
    {
        prefs.edit().putInt("action_count", actionCount).putString("app_version", appVersion).apply();
    }

    public void setGcmRegistrationTime(long time)
    {
        prefs.edit().putLong("gcm_registration_time", time).apply();
    }

    /** The app version recorded at the last start (before an upgrade: the old one). */
    public String getVersion()
    {
        return prefs.getString("app_version", null);
    }

    public void setDispatchInterval(long interval)
    {
        prefs.edit().putLong("dispatch_interval", interval).apply();
    }

    /** The support chat's page: the one kept here, else the configuration's "chat_url". */
    public String getChatUrl()
    {
        return prefs.getString("chat_url", com.renratro.psscore.utils.ConfigurationManager.getInstance().get("chat_url", String.class, ""));
    }

    /** The chat channel the support agents answer on. */
    public String getChannel()
    {
        return prefs.getString("channel", "");
    }

    /** When the app was first opened (milliseconds, as text); null before. */
    public String getFirstOpenTimestamp()
    {
        return prefs.getString("first_open_timestamp", null);
    }
}
