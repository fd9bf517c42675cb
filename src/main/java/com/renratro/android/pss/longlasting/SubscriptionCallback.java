package com.renratro.android.pss.longlasting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.renratro.android.pss.R;
import com.renratro.android.pss.remote.AlertDialogBroadcastReceiver;
import com.renratro.android.pss.ui.AlertDialogActivity;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.renratro.psscore.communication.ChannelMessage;
import com.renratro.psscore.utils.Callback;

/**
 * Handles the dialog requests that arrive on the anonymous id's channel: the request is shown in
 * AlertDialogActivity, and the button the user picks comes back through an
 * AlertDialogBroadcastReceiver registered for that request.
 */
class SubscriptionCallback implements Callback<ChannelMessage<DialogRequestMessage>>
{
    private static final String ANSWER_ACTION = "com.renratro.android.pss.longlasting.DIALOG_ANSWER.";

    private final LongLastingService service;
    private final AnalyticsDispatcher analytics = Analytics.Instance.createDispatcher("SubscriptionCallback");

    SubscriptionCallback(LongLastingService service)
    {
        this.service = service;
    }

    @Override
    public void run(ChannelMessage<DialogRequestMessage> message)
    {
        final DialogRequestMessage request = message.Message;
        // Other messages on the channel (the bus's health check) carry no dialog type.
        if (request == null || request.DialogType == null)
        {
            return;
        }
        analytics.dispatch("DialogRequest", new AnalyticsParam("DialogType", request.DialogType));
        String answerAction = ANSWER_ACTION + message.MessageId;
        final SettableFuture<Integer> answer = SettableFuture.create();
        final AlertDialogBroadcastReceiver receiver = new AlertDialogBroadcastReceiver(answer);
        service.registerReceiver(receiver, new IntentFilter(answerAction), Context.RECEIVER_NOT_EXPORTED);
        answer.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                service.unregisterReceiver(receiver);
                analytics.dispatch("DialogAnswer", new AnalyticsParam("DialogType", request.DialogType),
                        new AnalyticsParam("DialogSelection", getAnswer(answer)));
            }
        }, MoreExecutors.directExecutor());

        service.startActivity(new Intent(service, AlertDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("Title", service.getString(R.string.live_dialog_title))
                .putExtra("Message", service.getString(R.string.live_dialog_message))
                .putExtra("PositiveButtonText", service.getString(R.string.live_dialog_allow))
                .putExtra("NegativeButtonText", service.getString(R.string.live_dialog_deny))
                .putExtra("CallerReceiverIntentIdentifier", answerAction));
    }

    private static Integer getAnswer(SettableFuture<Integer> answer)
    {
        try
        {
            return answer.get();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
