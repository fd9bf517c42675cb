package com.dramelin.sdk.events;

/**
 * The events that the chat page can report; the page reports only those registered at initialize.
 */
public enum EventType {
    LOGGED_IN, LOGIN_FAILED, LOGGED_OUT, MESSAGE_RECEIVED, SEND_MESSAGE_FAILED, MESSAGE_SENT, SESSION_CHANGED,
    TIMELINE_ITEM_SKIPPED, TOKEN_IS_ABOUT_TO_EXPIRE
}
