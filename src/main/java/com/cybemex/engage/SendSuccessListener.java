/*
 * Handles an HTTP success for a delivery receipt by checking the statusCode field in the response
 * body, and queues the receipt for retry when that field is not 200.
 */
package com.cybemex.engage;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SendSuccessListener implements Response.Listener<JSONObject> {

    final SendTask sendTask;

    SendSuccessListener(SendTask sendTask) {
        this.sendTask = sendTask;
    }

    @Override
    public final void onResponse(JSONObject response) {
        try {

            // A body without statusCode reads as 0 and counts as a failure, as does any code other
            // than 200.
            if (response.optInt("statusCode") == 200) {
                String.format("DR sent successfully: %s", response);

            } else {
                final Context context = sendTask.context;
                final DeliveryReceipt deliveryReceipt = sendTask.receipt;

                // Store the receipt in the persisted retry queue
                if (deliveryReceipt.retry <= 5) {

                    // This uses the same limit as the error path: retry counts 0 to 5 are queued
                    // and incremented, and a receipt already at 6 is dropped.
                    deliveryReceipt.retry++;
                    Map<String, DeliveryReceipt> queue = DeliveryReceiptSenderImpl.loadQueue(context);

                    String key = deliveryReceipt.getKey();

                    // An existing entry under the same key is kept as it was stored, without this
                    // receipt's new retry count.
                    if (!queue.containsKey(key)) {
                        queue.put(key, deliveryReceipt);
                    } else {
                        String.format(Locale.US,
                                "DR: %s already exists in retry queue. Not adding to retry queue", key);
                    }

                    JSONObject objSet = new JSONObject();
                    for (String entryKey : queue.keySet()) {
                        try {
                            objSet.put(entryKey, queue.get(entryKey).toJson());
                        } catch (Exception e) {
                            Log.e("ENGAGE-NotifEventImpl", "Error adding DR to the queue", e);
                        }
                    }
                    EnginePreferences.getInstance(context).putString2("eventQueue", objSet.toString());

                } else {
                    String.format("DR: %s has already been retried 5 times. Dropping DR", deliveryReceipt.getKey());
                }
            }

        } catch (Exception e) {
            // Any exception, such as one from a null response, is only logged, and the receipt is
            // then neither queued nor resent.
            Log.e("ENGAGE-NotifEventImpl", "Error sending DR", e);
        }
    }
}
