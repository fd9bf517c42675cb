/*
 * Sends delivery receipts and resends the ones stored after failures. send and retryQueued both
 * wrap a receipt in a SendTask and enqueue it as a DELIVERY_RECEIPT job. The listeners of that
 * request write failed receipts into the "eventQueue" preference, which loadQueue reads back and
 * retryQueued clears.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class DeliveryReceiptSenderImpl implements DeliveryReceiptSender {

    /**
     * The stored value is one JSON object that maps each queue key to a receipt's JSON. Any error
     * while reading it, including one entry that fails to parse, discards the whole queue and
     * returns an empty map.
     */
    static Map<String, DeliveryReceipt> loadQueue(Context context) {
        Map<String, DeliveryReceipt> results = new HashMap<>();
        if (!TextUtils.isEmpty(EnginePreferences.getInstance(context).getStringOrEmpty("eventQueue"))) {
            try {
                String json = EnginePreferences.getInstance(context).getStringOrEmpty("eventQueue");
                JSONObject objectSet = new JSONObject(json);
                // An empty stored object gives null from names(), which lands in the catch and
                // also yields an empty map.
                for (int i = 0; i < objectSet.names().length(); i++) {
                    DeliveryReceipt entry =
                            DeliveryReceipt.fromJson(context, objectSet.getJSONObject(objectSet.names().getString(i)));
                    results.put(entry.getKey(), entry);
                }
                return results;

            } catch (Exception e) {
                Log.e("ENGAGE-NotifEventImpl", "Error getting failed DR from queue ", e);
            }
        }
        return new HashMap<>();
    }

    private void sendReceipt(Context context, DeliveryReceipt deliveryReceipt) {
        Engage.EngageTask task = new Engage.EngageTask(new SendTask(this, context, deliveryReceipt));
        task.jobType = Constants.Engage.RequestType.DELIVERY_RECEIPT;
        Engage.enqueueTask(task);
    }

    /**
     * Only the thread named "DRJobContext" may call this, and any other caller gets a
     * RuntimeException before anything is enqueued.
     */
    @Override
    public final void send(Context context, DeliveryReceipt deliveryReceipt) {

        // Receipts may only be sent from the delivery receipt job thread
        if (!"DRJobContext".equals(Thread.currentThread().getName())) {
            Log.e("ENGAGE-NotifEventImpl",
                    "Notification events can only be send from a JobIntentService");
            throw new RuntimeException(
                    "Notification events can only be send from a JobIntentService");
        }
        String.format("Sending DR Key=%s", deliveryReceipt.getKey());
        sendReceipt(context, deliveryReceipt);
    }

    @Override
    public final void queue(Context context, DeliveryReceipt deliveryReceipt) {
        String.format("Queuing DR Key=%s", deliveryReceipt.getKey());
        NotificationEventJobIntentService.enqueueSend(context, deliveryReceipt);
    }

    @Override
    public final void retryQueued(Context context) {
        // Each stored receipt keeps its retry count, so the listeners' limit carries across
        // reloads, and it gets a fresh receivedDate before it is resent.
        Map<String, DeliveryReceipt> queue = loadQueue(context);
        if (queue.size() > 0) {
            List<String> keys = new ArrayList<>(queue.keySet());
            while (keys.size() > 0) {
                String key = keys.get(0);
                DeliveryReceipt receipt = queue.get(key);
                String.format("Retrying DR=%s", key);
                receipt.receivedDate = EngageUtil.getLocalTime();
                sendReceipt(context, receipt);
                keys.remove(0);
                queue.remove(key);
            }
            // The stored queue is cleared once every entry has been enqueued, and receipts that
            // fail again are written back by the send listeners.
            EnginePreferences.getInstance(context).remove2("eventQueue");
        }
    }
}
