package com.renratro.android.util.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the remote commands the device ran, and their retries, by command.
 */
public final class ActionTracker
{
    private static ActionTracker instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private ActionTracker(Context context)
    {
        appContext = context;
        prefs = context.getSharedPreferences("action_tracker", Context.MODE_PRIVATE);
    }

    public static synchronized ActionTracker getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new ActionTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void track(Context context, String queueId, String command)
    {
        increment("run." + command);
    }

    public void trackRetry(Context context, String queueId, String command)
    {
        increment("retry." + command);
    }

    public int getCount(String command)
    {
        return prefs.getInt("run." + command, 0);
    }

    private void increment(String key)
    {
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
    /**
     * The server takes the acknowledgement of this operation over the data channel (configuration
     * "rest_ack_operations": the operations, comma separated; "*" for all).
     */
    public boolean isRestAckSupported(String operation)
    {
        String supported = com.renratro.psscore.utils.ConfigurationManager.getInstance().get("rest_ack_operations", String.class, "");
        return "*".equals(supported) || java.util.Arrays.asList(supported.split(",")).contains(operation);
    }

    /** Where the last run of the command came from (sms, push, csp); null when not known. */
    public String getActionSource(String command)
    {
        return prefs.getString("source." + command, null);
    }

    /** Counts an event of the app (a survey trigger shown on home, ...). */
    public void track(Context context, String event)
    {
        increment("event." + event);
    }

    /** A value kept under the key (the id of the scan started, "startScan"); null when none. */
    public String get(String key)
    {
        return prefs.getString(key, null);
    }
}
