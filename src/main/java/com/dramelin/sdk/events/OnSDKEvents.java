/*
 * Receives each event the chat page reports. EventsCallbackInvoker calls one of these methods per
 * event, chosen by the event's type name, and only when a listener has been set.
 */
package com.dramelin.sdk.events;

/**
 * Receives the events that the chat page reports.
 */
public interface OnSDKEvents {
    void onLoggedIn(LoggedInEvent event);

    void onLoggedOut(LoggedOutEvent event);

    void onLoginFailed(LoginFailedEvent event);

    void onMessageReceived(MessageReceivedEvent event);

    void onMessageSent(MessageSentEvent event);

    void onSendMessageFailed(SendMessageFailedEvent event);

    void onSessionChanged(SessionChangedEvent event);

    void onTimelineItemSkipped(TimelineItemSkippedEvent event);

    void onTokenIsAboutToExpire(TokenIsAboutToExpireEvent event);
}
