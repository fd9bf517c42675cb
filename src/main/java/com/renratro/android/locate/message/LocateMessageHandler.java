package com.renratro.android.locate.message;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.util.MessageHandler;
import com.renratro.android.locate.service.LocationService;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * Runs the server's locate command ("gpsrefresh", the operation the locate acks carry): the
 * locate service (registered as LocationService) locates the device for the text message, posts
 * the fix to the server and acks the command.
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
        Class<?> service = ServiceLocator.getInstance().getServiceClass(LocationService.class);
        if (service == null)
        {
            return false;
        }
        context.startService(new Intent(context, service).putExtra("com.renratro.android.extra.sms.invoked", true));
        return true;
    }
}
