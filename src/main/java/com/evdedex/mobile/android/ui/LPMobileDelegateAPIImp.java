/*
 * Logs each delegate callback to the Android log under the tag "LPMobileDelegateAPI" and otherwise
 * keeps the inherited base behavior. The two single-flag availability callbacks also write the
 * inherited agentAvailable field. Every "shouldUse…" or "shouldEnable…" query answers false and
 * the matching custom-action methods are empty. The single sign-on key-gen URL is null, and
 * onEvent passes straight to the base class, so a subclass can override any one callback without
 * touching the rest.
 */
package com.evdedex.mobile.android.ui;

import android.util.Log;

import com.evdedex.mobile.android.service.LPMobileDelegateBase;

import java.util.Map;

/**
 * General implementation of LPMobileDelegateBase
 * Override any of these methods to fit your flow
 */
public class LPMobileDelegateAPIImp extends LPMobileDelegateBase {

    @Override
    public void onAgentAvailabilityChanged(boolean agentAvailable) {
        Log.i("LPMobileDelegateAPI", "Called onAgentAvailabilityChanged with value: " + agentAvailable);
        // Keeps the latest value in the field inherited from the base class, replacing whatever
        // the previous notification set.
        this.agentAvailable = agentAvailable;
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        Log.i("LPMobileDelegateAPI", "Called onEnabledChanged with value: " + enabled);
        // Writes the same inherited agentAvailable field as onAgentAvailabilityChanged, so
        // whichever of the two callbacks ran last decides its value.
        this.agentAvailable = enabled;
    }

    @Override
    public void onEnabledChanged(boolean agentAvailable, String accountId, String skillName) {
        // This account-and-skill variant only logs and leaves agentAvailable unchanged.
        Log.i("LPMobileDelegateAPI", "Called onEnabledChanged with value: " + agentAvailable + " for account: " + accountId + " and skill: " + skillName);
    }

    @Override
    public void onHideChatButton() {
        Log.i("LPMobileDelegateAPI", "Called onHideChatButton");
    }

    @Override
    public void onShowChatButton() {
        Log.i("LPMobileDelegateAPI", "Called onShowChatButton");
    }

    @Override
    public void onEndChat(boolean isEndedByVisitor) {
        Log.i("LPMobileDelegateAPI", "Called onEndChat - end chat by: " + (isEndedByVisitor ? "visitor" : "agent"));
    }

    @Override
    public boolean shouldUseCustomActionForChatNotAnswered() {
        // Pairs with the empty customActionForChatNotAnswered below; override both together to
        // supply a custom action.
        return false;
    }

    @Override
    public void customActionForChatNotAnswered() {
    }

    @Override
    public void onNewUnreadAgentMessage(int counter) {
        Log.i("LPMobileDelegateAPI", "Called onNewUnreadAgentMessage - counter = " + counter);
    }

    @Override
    public void onEvent(String event, Map<String, Object> eventData) {
        // An override that adds handling should keep this super call so the base handling still
        // runs.
        super.onEvent(event, eventData);
    }

    /**
     * Provides an Engagement URL using SingleSignOn url to required keygen url from your servers
     * @return keyGenURL
     */
    @Override
    public String getSingleSignOnKeyGenURL() {
        // Returns null, so no key-generation URL is supplied.
        return null;
    }

    @Override
    public boolean shouldUseCustomActionForURLClicked() {
        // Pairs with the empty customActionForURLClicked; override both to take over URL clicks.
        return false;
    }

    @Override
    public void customActionForURLClicked(String urlStr) {
        //Override with some custom action on clicked URL
    }

    @Override
    public boolean shouldEnablePhotoSharing() {
        // Photo sharing stays off unless a subclass returns true.
        return false;
    }

}
