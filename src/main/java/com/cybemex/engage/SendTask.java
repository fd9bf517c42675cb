/*
 * A runnable that posts one delivery receipt to the delivery URL through the shared Volley queue,
 * with listeners that either queue it for retry or resend it.
 */
package com.cybemex.engage;

import android.content.Context;

import com.android.volley.RequestQueue;

final class SendTask implements Runnable {

    final Context context;
    final DeliveryReceipt receipt;

    SendTask(DeliveryReceiptSenderImpl sender, Context context, DeliveryReceipt receipt) {
        this.context = context;
        this.receipt = receipt;
    }

    @Override
    public final void run() {

        RequestQueue queue = ApiHelper.getInstance(context).getRequestQueue();

        // The task passes itself as the runnable to the error listener, so a 401 reruns this same
        // method and builds a fresh request.
        DeliveryReceiptRequest request = new DeliveryReceiptRequest(this,
                Constants.Engage.deliveryUrl,
                receipt.toJson(),
                new SendSuccessListener(this),
                new SendErrorListener(this, this));

        String.format("Sending DR - URL: %s, Request=%s", Constants.Engage.deliveryUrl, receipt.toJson());
        request.setRetryPolicy(EngageUtil.getDefaultRetryPolicy());
        queue.add(request);
    }
}
