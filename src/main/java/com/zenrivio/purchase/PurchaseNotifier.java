/*
 * A single process-wide registry of purchase requests keyed by request id, plus a listener list
 * that notifyStateChanged walks on each state change. createRequest stores a store-backed request
 * before starting it, so getRequest and hasPendingRequest see it at once. Both collections are
 * concurrent, so listeners may be added or removed while a notification is running.
 */
package com.zenrivio.purchase;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.purchase.google.GoogleBilling;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the in-app purchase requests and tells the listeners of each change of their state.
 */
public final class PurchaseNotifier {

    /** Hears the state changes of purchase requests. */
    public interface PurchaseListener {
        void onPurchaseRequestUpdate(PurchaseRequest request);
    }

    private static final PurchaseNotifier INSTANCE = new PurchaseNotifier();

    private final List<PurchaseListener> listeners = new CopyOnWriteArrayList<PurchaseListener>();
    private final Map<String, PurchaseRequest> requests = new ConcurrentHashMap<String, PurchaseRequest>();

    private PurchaseNotifier() {
    }

    public static PurchaseNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(PurchaseListener listener) {
        // Adding the same listener twice is ignored, so it hears each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    /** Starts a purchase of the product at the store. */
    public PurchaseRequest createRequest(Activity activity, String productId, boolean recurring) {
        PurchaseRequest request = new StoreRequest(productId, recurring);
        // Stored before execute, so the request can be found by its id while the purchase runs.
        requests.put(request.getRequestId(), request);
        request.execute(activity);
        return request;
    }

    public PurchaseRequest getRequest(String requestId) {
        // A null id returns null here, as ConcurrentHashMap rejects null keys.
        return requestId == null ? null : requests.get(requestId);
    }

    public boolean hasPendingRequest() {
        for (PurchaseRequest request : requests.values()) {
            // Any request not Finished counts, an Authorized one included.
            if (request.getState() != PurchaseRequest.State.Finished) {
                return true;
            }
        }
        return false;
    }

    void notifyStateChanged(PurchaseRequest request) {
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseRequestUpdate(request);
        }
    }

    /** A purchase that the store answers. */
    private static final class StoreRequest extends PurchaseRequest {
        StoreRequest(String productId, boolean recurring) {
            super(productId, recurring);
        }

        @Override
        public void execute(Context ctx) {
            GoogleBilling.purchase(ctx, getProductId(), isRecurring(), new GoogleBilling.PurchaseCallback() {
                @Override
                public void onPurchaseResult(String productId, boolean paid) {
                    // A paid purchase ends Authorized, Purchased, with result 0; an unpaid one
                    // ends Finished, Canceled, with result 1, so only paid requests stay pending
                    // for hasPendingRequest.
                    setType(paid ? Type.Purchased : Type.Canceled);
                    setResult(paid ? 0 : 1);
                    setState(paid ? State.Authorized : State.Finished);
                }
            });
        }
    }
}
