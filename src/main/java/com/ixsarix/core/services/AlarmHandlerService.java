package com.ixsarix.core.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.ixsarix.notification.NotificationReminder;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Runs alarm intents on the IntentService worker thread. Only the registration reminder action
 * does any work; other actions are ignored.
 */
public class AlarmHandlerService extends IntentService {

    static String logTag = "AlarmServiceHandler";

    public AlarmHandlerService() {
        super("AlarmServiceHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = this.getApplicationContext();
        if (Logger.isLoggable(logTag , Log.DEBUG)) {
            Logger.debug(logTag, "Alarm Started for intent: " + intent.getAction());
        }

        // A null intent, an empty action, or an action unknown to QuaveVexIntents ends the call
        // with no work done.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if(TextUtils.isEmpty(action)){
            return;
        }

        QuaveVexIntents quaveVexIntent = QuaveVexIntents.getIntent(action);
        if(quaveVexIntent == null){
            return;
        }
        switch (quaveVexIntent) {
            case REGISTRATION_REMINDER_ALARM:
                NotificationReminder.showRegistrationReminder(context);
                break;
            default:
                break;
        }
    }

}
