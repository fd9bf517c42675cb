/*
 * Matches the page's answers to the Java callbacks that started each call. A caller registers a
 * callback and gets a random UUID to put into the script. The page later calls invoke with that
 * id. The callback is removed under the lock before use, so a repeated or unknown id finds nothing
 * and is ignored. A successful result is parsed according to the callback's type, and failures
 * arrive as a JSON map.
 */
package com.dramelin.sdk.jsBridge;

import com.dramelin.sdk.callbacks.GetAreExpertsAvailableCallback;
import com.dramelin.sdk.callbacks.InitializeSDKCallback;
import com.dramelin.sdk.callbacks.SDKOperationCallback;
import com.dramelin.sdk.callbacks.StatusCallback;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps each call's callback under a fresh id and hands it the page's answer once.
 */
public class CallbackInvoker {
    private final Gson gson;
    private final Runnable onInitialized;
    /**
     * Pending callbacks by id, guarded by this object's lock. Registrations and answers touch the
     * map only inside synchronized code.
     */
    private final Map<String, Object> callbacks = new HashMap<>();

    public CallbackInvoker(Gson gson, Runnable onInitialized) {
        this.gson = gson;
        this.onInitialized = onInitialized;
    }

    public synchronized String generateUDIDForCallback(Object callback) {
        String id = UUID.randomUUID().toString();
        // A null callback still gets an id, so calls whose result nobody needs can be sent. The
        // answer then finds no entry and is dropped.
        if (callback != null) {
            callbacks.put(id, callback);
        }
        return id;
    }

    /** The page's answer: status "success" with the result as JSON, or anything else with error details. */
    @SuppressWarnings("unchecked")
    public void invoke(String callbackId, String status, String json) {
        Object callback;
        synchronized (this) {
            // Removing the entry makes each answer one-shot: a second answer with the same id gets
            // null and matches no branch below.
            callback = callbacks.remove(callbackId);
        }
        boolean success = "success".equals(status);
        if (callback instanceof InitializeSDKCallback) {
            if (success) {
                // onInitialized runs before the caller's onSuccess, so the SDK is already marked
                // ready when the caller reacts.
                onInitialized.run();
                ((InitializeSDKCallback) callback).onSuccess(null);
            } else {
                ((InitializeSDKCallback) callback).onError(gson.fromJson(json, Map.class));
            }
        } else if (callback instanceof SDKOperationCallback) {
            // The unchecked cast is safe to use because the concrete callback type below decides
            // the result type. For example, a StatusCallback given json "\"online\"" receives the
            // String online.
            SDKOperationCallback<Object> operation = (SDKOperationCallback<Object>) callback;
            if (!success) {
                // Errors of every operation arrive as a JSON object parsed to a Map. A null json
                // gives null.
                operation.onError(gson.fromJson(json, Map.class));
            } else if (callback instanceof StatusCallback) {
                operation.onSuccess(gson.fromJson(json, String.class));
            } else if (callback instanceof GetAreExpertsAvailableCallback) {
                operation.onSuccess(gson.fromJson(json, Boolean.class));
            } else {
                // Any other operation reports success with no result value.
                operation.onSuccess(null);
            }
        }
    }
}
