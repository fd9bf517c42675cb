/*
 * Contract for delivering receipts: send one now, queue one for later, or resend the persisted
 * failures.
 */
package com.cybemex.engage;

import android.content.Context;

interface DeliveryReceiptSender {

    void send(Context context, DeliveryReceipt deliveryReceipt);
    void queue(Context context, DeliveryReceipt deliveryReceipt);
    void retryQueued(Context context);
}
