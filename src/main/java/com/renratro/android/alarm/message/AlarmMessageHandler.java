package com.renratro.android.alarm.message;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.alarm.activity.SoundAlarmActivity;
import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.util.MessageHandler;

/**
 * Runs the server's alarm command ("soundalert", the operation the alarm screen acks): opens the
 * alarm screen, which sounds the alarm and sends the ack.
 */
public class AlarmMessageHandler implements MessageHandler
{
    @Override
    public boolean handle(ServerAction action, Context context)
    {
        if (!"soundalert".equalsIgnoreCase(action.getCommand()))
        {
            return false;
        }
        Intent intent = new Intent(context, SoundAlarmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.renratro.android.extracommand.source", "sms");
        context.startActivity(intent);
        return true;
    }
}
