/*
 * A do-nothing base for the app's chat delegate, so an app can override only the calls it needs.
 * Only onAgentAvailabilityChanged keeps any state. Every boolean query returns false and the
 * single sign-on URL is null.
 */
package com.evdedex.mobile.android.service;

import java.util.Map;

/**
 * The app's chat delegate with every call doing nothing; an app overrides what it needs.
 */
public class LPMobileDelegateBase implements LPMobileDelegateAPI
{
    /**
     * Updated only by onAgentAvailabilityChanged; subclasses can read it, and it starts false.
     */
    protected boolean agentAvailable;

    @Override public void onEnabledChanged(boolean enabled) { }
    @Override public void onEnabledChanged(boolean enabled, String visitorId, String phoneNumber) { }
    @Override public void onShowChatButton() { }
    @Override public void onHideChatButton() { }
    @Override public void onNewUnreadAgentMessage(int count) { }
    /**
     * Subclasses that override this must call super to keep agentAvailable up to date.
     */
    @Override public void onAgentAvailabilityChanged(boolean available) { this.agentAvailable = available; }
    /**
     * Null means no single sign-on key URL is given.
     */
    @Override public String getSingleSignOnKeyGenURL() { return null; }
    @Override public void onEvent(String eventType, Map<String, Object> eventDetails) { }
    @Override public void onEndChat(boolean hasOperator) { }
    /**
     * Returning false leaves both the unanswered-chat and the URL-click handling to the SDK; the
     * matching custom actions do nothing here.
     */
    @Override public boolean shouldUseCustomActionForChatNotAnswered() { return false; }
    @Override public void customActionForChatNotAnswered() { }
    @Override public boolean shouldUseCustomActionForURLClicked() { return false; }
    @Override public void customActionForURLClicked(String url) { }
    /**
     * Photo sharing stays off unless a subclass returns true.
     */
    @Override public boolean shouldEnablePhotoSharing() { return false; }
}
