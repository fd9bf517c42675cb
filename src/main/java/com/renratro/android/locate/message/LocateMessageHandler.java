package com.renratro.android.locate.message;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.util.MessageHandler;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.util.exception.AckQueueException;

/**
 * Runs the server's locate command ("gpsrefresh", the operation the locate acks carry): the
 * device's newest known location goes back in the ack, "latitude,longitude,accuracy".
 */
public class LocateMessageHandler implements MessageHandler
{
    @Override
    public boolean handle(ServerAction action, Context context)
    {
        if (!"gpsrefresh".equalsIgnoreCase(action.getCommand()))
        {
            return false;
        }
        Location newest = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            for (String provider : manager.getProviders(false))
            {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                {
                    newest = location;
                }
            }
        }
        catch (SecurityException e)
        {
            newest = null;
        }
        try
        {
            if (newest == null)
            {
                ServerActionUtil.sendAck(context, "gpsrefresh", "FAILED", "Locate - Not able to get any location", "F106");
            }
            else
            {
                ServerActionUtil.sendAck(context, "gpsrefresh", "COMPLETE",
                        newest.getLatitude() + "," + newest.getLongitude() + "," + newest.getAccuracy(), null);
            }
        }
        catch (AckQueueException e)
        {
            throw new IllegalStateException("Failed to queue the locate ack", e);
        }
        return true;
    }
}
