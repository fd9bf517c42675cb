package com.renratro.android.verizon.vmsp.report;

import android.content.Context;
import android.os.Build;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.security.event.EventQueue;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The device's status and details for the server, put on the security event queue after a
 * property exchange (sent with the other cached events).
 */
public class StatusReporter
{
    private final Context context;
    private VerizonAppPrefs prefs;

    public StatusReporter(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public void initialize()
    {
        prefs = (VerizonAppPrefs) AppSettings.getInstance(context);
    }

    /** The plan, the setup and the definitions' age. */
    public void reportStatus()
    {
        try
        {
            queue("deviceStatus", new JSONObject().put("subscription", prefs.getSubscriptionType())
                    .put("setupComplete", prefs.isSetupComplete()).put("lastDefinitionUpdate", prefs.getLastDefinitionUpdate()));
        }
        catch (org.json.JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The device model, its system version and this app's version. */
    public void reportDetails()
    {
        try
        {
            queue("deviceDetails", new JSONObject().put("model", Build.MODEL).put("os", Build.VERSION.RELEASE)
                    .put("appVersion", prefs.getAppVersion()));
        }
        catch (org.json.JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void queue(String type, JSONObject event) throws org.json.JSONException
    {
        try
        {
            EventQueue.getInstance(context).add(type, event.put("type", type).put("time", System.currentTimeMillis()).toString());
        }
        catch (IOException e)
        {
            EventQueue.logAddFailure(net.sf.microlog.core.LoggerFactory.getLogger(StatusReporter.class), type, e);
        }
    }
}
