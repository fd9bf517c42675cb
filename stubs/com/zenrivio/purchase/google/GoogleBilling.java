// Stand-in for the store's in-app billing (not available here): every purchase is answered as not paid, unless a test sets otherwise.
package com.zenrivio.purchase.google;

import android.content.Context;

public final class GoogleBilling {

    /** The store's answer to a purchase. */
    public interface PurchaseCallback {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static boolean sPaid = false;

    private GoogleBilling() {
    }

    /** For a test only: what the store answers from now on. */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    public static void purchase(Context context, String productId, boolean recurring, PurchaseCallback callback) {
        callback.onPurchaseResult(productId, sPaid);
    }

    /** A purchase's result as BillingActivity hands it back, through a RuntimeRepository stub. */
    public interface PurchaseCallback2 {
        void onResult(int status, android.content.Intent data);

        /** The callback the stub stands for (released from the repository), or null. */
        static PurchaseCallback2 fromStub(com.zenrivio.utils.RuntimeRepository.Stub stub) {
            Object callback = com.zenrivio.utils.RuntimeRepository.getInstance().get(stub);
            com.zenrivio.utils.RuntimeRepository.getInstance().release(stub);
            return callback instanceof PurchaseCallback2 ? (PurchaseCallback2) callback : null;
        }
    }
}
