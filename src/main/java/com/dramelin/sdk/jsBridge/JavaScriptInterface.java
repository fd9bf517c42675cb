package com.dramelin.sdk.jsBridge;

import android.webkit.JavascriptInterface;

/**
 * The object that the chat page calls, as "jsInterface", to answer calls and report events.
 */
public class JavaScriptInterface {
    private final CallbackInvoker callbackInvoker;
    private final EventsCallbackInvoker eventsInvoker;

    public JavaScriptInterface(CallbackInvoker callbackInvoker, EventsCallbackInvoker eventsInvoker) {
        this.callbackInvoker = callbackInvoker;
        this.eventsInvoker = eventsInvoker;
    }

    @JavascriptInterface
    public void onCallback(String callbackId, String status, String json) {
        callbackInvoker.invoke(callbackId, status, json);
    }

    @JavascriptInterface
    public void onEvent(String type, String json) {
        eventsInvoker.invoke(type, json);
    }
}
