/*
 * Routes boot-completed and SIM-state-changed broadcasts into startIntentService with the
 * application context, and drops every other recognized action.
 */
package com.zenrivio.verizon.receivers;

import android.content.Context;

import com.ixsarix.utils.QuaveVexIntents;

public class VZWSystemIntentReceiver extends VZWBaseReceiver
{
    @Override
    protected void handleIntent( Context context, QuaveVexIntents wsaIntent )
    {
        final Context app_context = context.getApplicationContext();
        if (wsaIntent != null)
        {
            switch (wsaIntent)
            {
                case SYS_BOOT_COMPLETED:
                case ACTION_SIM_STATE_CHANGED: {
                    // Holding the receiver's own monitor stops two start requests on this instance
                    // from running startIntentService at the same time.
                    synchronized (this) {
                        startIntentService(wsaIntent, app_context);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

}
