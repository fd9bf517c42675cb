/*
 * Declares the callbacks a host app implements to hear about enablement, chat button visibility,
 * unread agent messages, generic events and chat end. The app also uses them to decide whether
 * custom actions replace default handling for unanswered chats and clicked URLs, and whether photo
 * sharing is enabled.
 */
package com.evdedex.mobile.android.service;

import java.util.Map;

public interface LPMobileDelegateAPI {
	
	public void onEnabledChanged(boolean enabled);
	
	public void onEnabledChanged(boolean enabled, String visitorId, String phoneNumber);

	public void onShowChatButton();
	
	public void onHideChatButton();

	public void onNewUnreadAgentMessage(int count);
	
	@Deprecated
	public void onAgentAvailabilityChanged(boolean available);
	
	public String getSingleSignOnKeyGenURL();

	public void onEvent(String eventType, Map<String, Object> eventDetails);
	
	public void onEndChat(boolean hasOperator);
	
	public boolean shouldUseCustomActionForChatNotAnswered();
		
	public void customActionForChatNotAnswered();
	
	boolean shouldUseCustomActionForURLClicked();
	
	void customActionForURLClicked(String url);
	
	public boolean shouldEnablePhotoSharing();
}
