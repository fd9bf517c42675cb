package com.renratro.android.verizon.vmsp.common;

import android.content.Context;

import com.renratro.android.util.exception.ApiException;
import com.renratro.android.util.rest.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the account server the setup state (state code, reason, details), off the main thread;
 * the state is kept in the settings as well.
 */
public final class StatusReporter
{
    private StatusReporter()
    {
    }

    public static void report(final Context context, final int state, final int reason, final String details)
    {
        AppStateManager.setState(context, state);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RestClient.getInstance(context).post("/core/api/v1/account/provision/status",
                            new JSONObject().put("state", state).put("reason", reason).put("details", details));
                }
                catch (ApiException | JSONException e)
                {
                    // not reported: the server learns the state at the next property exchange
                }
            }
        }).start();
    }
}
