/*
 * Handles failed delivery-receipt sends. A failure with no HTTP response (no connection, timeout
 * or missing response) increments the receipt's retry counter and saves it into a retry queue
 * stored in preferences as JSON under "eventQueue", keyed by the receipt's key. An HTTP 401 clears
 * the stored auth token and re-enqueues the send runnable as a delivery-receipt job. Both paths
 * share the receipt's retry counter and its limit; other HTTP errors cause no further action.
 */
package com.cybemex.engage;

import android.content.Context;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SendErrorListener implements Response.ErrorListener {

    /**
     * Supplies the context and the receipt whose retry counter is updated.
     */
    final SendTask sendTask;
    /**
     * The send operation, wrapped in a new task only on a 401.
     */
    final Runnable runnable;

    SendErrorListener(SendTask sendTask, Runnable runnable) {
        this.sendTask = sendTask;
        this.runnable = runnable;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        Log.w("ENGAGE-NotifEventImpl", String.format(
                Locale.US, "Delivery Receipt failed Error=%s", error.getMessage()));
        // Connection failures and missing responses are stored for a later retry
        if (error instanceof NoConnectionError
                || error instanceof TimeoutError
                || (error == null || error.networkResponse == null)) {

            final Context context = sendTask.context;
            final DeliveryReceipt deliveryReceipt = sendTask.receipt;

            // The check passes while the counter is at most 5, so once it reaches 6 the receipt is
            // no longer requeued.
            if (deliveryReceipt.retry <= 5) {

                deliveryReceipt.retry++;
                Map<String, DeliveryReceipt> queue =
                        DeliveryReceiptSenderImpl.loadQueue(context);

                String key = deliveryReceipt.getKey();
                // On a duplicate key the entry already queued is kept, and this receipt with its
                // new count is not stored.
                if (!queue.containsKey(key)) {
                    queue.put(key, deliveryReceipt);
                } else {
                    String.format(Locale.US,
                            "DR: %s already exists in retry queue. Not adding to retry queue", key);
                }

                // The whole queue is serialized again and overwrites the stored string; an entry
                // whose toJson throws is left out instead of aborting the save.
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
            // Returning here stops the 401 check below from reading a null networkResponse.
            return;
        }

        String.format("Error sending DR Error=%s", error.toString());
        // On an authorization failure drop the stored token and send again
        if (error.networkResponse.statusCode == 401) {
            EnginePreferences.getInstance(sendTask.context).remove2("authToken");
            if (sendTask.receipt.retry <= 5) {
                sendTask.receipt.retry++;
                // This path retries through the task queue right away instead of persisting the
                // receipt.
                Engage.EngageTask task = new Engage.EngageTask(runnable);
                task.jobType = Constants.Engage.RequestType.DELIVERY_RECEIPT;
                Engage.enqueueTask(task);
            }
        }
    }
}
