/*
 * Turns each event the page reports into a typed event object and passes it to the registered
 * OnSDKEvents listener. The JSON details are wrapped as {"details": ...} so that Gson fills the
 * inherited details field of the matching SDKEvent subclass. The type name picks both the subclass
 * and the listener method. While no listener is set, events are dropped.
 */
package com.dramelin.sdk.jsBridge;

import com.dramelin.sdk.events.EventType;
import com.dramelin.sdk.events.LoggedInEvent;
import com.dramelin.sdk.events.LoggedOutEvent;
import com.dramelin.sdk.events.LoginFailedEvent;
import com.dramelin.sdk.events.MessageReceivedEvent;
import com.dramelin.sdk.events.MessageSentEvent;
import com.dramelin.sdk.events.OnSDKEvents;
import com.dramelin.sdk.events.SendMessageFailedEvent;
import com.dramelin.sdk.events.SessionChangedEvent;
import com.dramelin.sdk.events.TimelineItemSkippedEvent;
import com.dramelin.sdk.events.TokenIsAboutToExpireEvent;
import com.google.gson.Gson;

/**
 * Hands the events that the page reports to the listener, by their type.
 */
public class EventsCallbackInvoker {
    private final Gson gson;
    /**
     * Can be replaced at any time; null means events are discarded.
     */
    private OnSDKEvents listener;

    public EventsCallbackInvoker(Gson gson) {
        this.gson = gson;
    }

    public void setSDKEventsListener(OnSDKEvents listener) {
        this.listener = listener;
    }

    public void invoke(String type, String json) {
        // The listener is read once into a local, so a concurrent setSDKEventsListener(null)
        // cannot leave a null between the check and the dispatch.
        OnSDKEvents events = listener;
        if (events == null) {
            return;
        }
        // For example, json {"status":"open"} becomes {"details":{"status":"open"}}. A null or
        // empty json becomes {"details":{}}, so getDetails() gives an empty map rather than null.
        String details = "{\"details\":" + (json == null || json.isEmpty() ? "{}" : json) + "}";
        // valueOf throws IllegalArgumentException for a name that matches no EventType constant,
        // and NullPointerException for a null type.
        switch (EventType.valueOf(type)) {
            case LOGGED_IN: events.onLoggedIn(gson.fromJson(details, LoggedInEvent.class)); break;
            case LOGGED_OUT: events.onLoggedOut(gson.fromJson(details, LoggedOutEvent.class)); break;
            case LOGIN_FAILED: events.onLoginFailed(gson.fromJson(details, LoginFailedEvent.class)); break;
            case MESSAGE_RECEIVED: events.onMessageReceived(gson.fromJson(details, MessageReceivedEvent.class)); break;
            case MESSAGE_SENT: events.onMessageSent(gson.fromJson(details, MessageSentEvent.class)); break;
            case SEND_MESSAGE_FAILED: events.onSendMessageFailed(gson.fromJson(details, SendMessageFailedEvent.class)); break;
            case SESSION_CHANGED: events.onSessionChanged(gson.fromJson(details, SessionChangedEvent.class)); break;
            case TIMELINE_ITEM_SKIPPED: events.onTimelineItemSkipped(gson.fromJson(details, TimelineItemSkippedEvent.class)); break;
            case TOKEN_IS_ABOUT_TO_EXPIRE: events.onTokenIsAboutToExpire(gson.fromJson(details, TokenIsAboutToExpireEvent.class)); break;
        }
    }
}
