/*
 * Background job that either sends one delivery receipt or retries queued ones, chosen by an
 * action extra. enqueueSend stores the receipt in the intent as JSON, while enqueueRetry sends
 * only the action; both use job id 1002. onHandleWork reads the action and builds a
 * DeliveryReceiptSender. It then either parses the receipt back and sends it, or asks the sender
 * to retry its queue. Any other action does no work.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.EngageJobIntentService;
import androidx.core.app.JobIntentService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends notification events in the background and retries queued ones.
 */
public class NotificationEventJobIntentService extends EngageJobIntentService {

    /**
     * Every intent carries its work type under the "action" extra, and onHandleWork dispatches on
     * it.
     */
    private static Intent createIntent(String action) {
        Intent intent = new Intent();
        intent.putExtra("action", action);
        return intent;
    }

    static void enqueueRetry(Context context) {
        // Uses the same job id as enqueueSend, since JobIntentService expects one id per service
        // class.
        JobIntentService.enqueueWork(context, NotificationEventJobIntentService.class, 1002, createIntent("retry"));
        String.format(
                Locale.US,
                "Enqueuing Notification Event Job Id=%d, Action=%s",
                1002, "retry"
        );
    }

    static void enqueueSend(Context context, DeliveryReceipt receipt) {
        Intent intent = createIntent("send");
        // The receipt is stored as its JSON string and rebuilt with DeliveryReceipt.fromJson in
        // onHandleWork.
        intent.putExtra("notification_event", receipt.toJson().toString());
        JobIntentService.enqueueWork(context, NotificationEventJobIntentService.class, 1002, intent);
        String.format(
                Locale.US,
                "Enqueuing Notification Event Job Id=%d, Action=%s",
                1002, "send"
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String.format(
                Locale.US,
                "Finalizing Notification Event Job Id=%d",
                1002
        );
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Name the worker thread
        Thread.currentThread().setName("DRJobContext");

        String action = intent.getStringExtra("action");
        String.format(
                Locale.US,
                "Starting Notification Event Job Id=%d, Action=%s",
                1002, action
        );
        DeliveryReceiptSender sender = new DeliveryReceiptSenderImpl();
        if ("send".equals(action)) {
            try {
                DeliveryReceipt notificationEvent = DeliveryReceipt.fromJson(
                        this,
                        new JSONObject(intent.getStringExtra("notification_event"))
                );
                sender.send(this, notificationEvent);
            } catch (JSONException jx) {
                Log.e("ENG-NotEvtJobIntService", "Error parsing NotificationEvent", jx);
            }
        } else if ("retry".equals(action)) {
            sender.retryQueued(this);
        } else {
            String.format(
                    Locale.US,
                    "Notification Event Job Id=%s started with invalid Action=%s",
                    1002,
                    action
            );
        }
    }

}
