/*
 * Holds the state of one live-chat session and routes events between the chat connection, the chat
 * window callback and the global state handler. Agent messages and visitor messages go into an
 * in-memory history list, are reported as analytics events and funnel states, and are sent over
 * the connection handler with the cookie header from the intro chat response. Most outbound calls
 * return early unless a connection handler, its event handler and its intro response are all
 * present, so a handler must be registered before anything is sent. Survey display and submission
 * change the lifecycle state and then ask the view manager to show the view for that state. Photos
 * are read from a stored path or URI, compressed and uploaded on a background task.
 */
package com.evdedex.mobile.android.service.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.networking.chat.HttpMultipartClient;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;
import com.evdedex.mobile.android.ui.chat.ChatWindowManage;
import com.evdedex.mobile.android.ui.chat.Image;
import com.evdedex.mobile.android.ui.chat.UIHelper;
import com.evdedex.mobile.android.ui.chat.WebViewFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A main chat class that is responsible for the live-chat parameters and models.
 * Main data handled is: chat life cycle, chat history and chat surveys.
 */
public class ChatManager {

	private String sessionID = null;

	/**
	 * Lock for the image field; only setImage and getImage take it, and the other fields are read
	 * and written without synchronization.
	 */
	private Object imageMutex = new Object(); // synchronize access to image
	private Image image;
	private String textInProgress;
	private boolean isScreenSharingOn = false;
	/**
	 * Null until registerConnectionHandler is called; the send methods check it before use.
	 */
	ChatConnectionHandler chatConnectionHandler = null;
	/**
	 * Chat window callback; while it is null, UI notifications such as new agent lines, advisories
	 * and cursor events are skipped.
	 */
	private ChatWindowManage callback;
	/**
	 * Entries are compared with contains in addLineToChatHistory, so an entry equal to one already
	 * present is not added twice. The list is cleared by endChatService and
	 * showPostChatSurveyView, and getChatHistory hands out this same list.
	 */
	private List<ChatEntry> chatHistory = new ArrayList<ChatEntry>();
	private long nextScreenshotSendTime;

	//survey chat cycle
	private Survey survey = null;
	
	/**
	 * Kept across calls: sendLogout stores a non-null handler here and reuses the stored one when
	 * passed null, as SurveySubmitted does.
	 */
	private LPMobileEndChatCallback lpMobileEndChatCallback = null;
	private boolean showPostChat = false;
	
	// The chat domain that we are using for this session
	private String chatDomain;

	public ChatManager(String domain) {
		this.chatDomain = domain;
	}

	public void registerWindowManager(ChatWindowManage newCallback) {
		callback = newCallback;
	}

	public void registerConnectionHandler(ChatConnectionHandler handler) {
		chatConnectionHandler = handler;
	}

	/**
	 * Marks the global state as in chat once the agent has accepted the session.
	 */
	public void chatConnected() {
		LPMobileLog.i("<CHAT SERVICE> Agent accept chat Session");
		StateHandler.setInChat();
	}

	/**
	 * Blocks the calling thread for retryInterval milliseconds before reconnecting; zero or a
	 * negative value skips the sleep. A null Integer throws on unboxing in the comparison.
	 */
	public void chatReconnect(Integer retryInterval) {
		if(LPMobileLog.isDebug()){
			LPMobileLog.d("In ChatReconnected going to sleep for " + retryInterval);
		}
		try {
			if (retryInterval > 0) {
				Thread.sleep(retryInterval);
			}
		}
		catch (InterruptedException e) {
			if(LPMobileLog.isDebug()){
				LPMobileLog.d("In ChatReconnected sleep - interaction");
			}
		}
		if (chatConnectionHandler != null) {
			LPMobileLog.i("In ChatReconnected end sleep - try to reconnect");
			chatConnectionHandler.reconnect();
		}
	}

	/**
	 * The entry is added to history even when no callback is registered, but the event, funnel
	 * state and window update happen only when it was new and a callback exists. A repeated itemId
	 * delivery that equals an existing entry is therefore shown once.
	 */
	public void receiveChatMessage(String from, String text, String itemId) {
		ChatEntry newMessage = new ChatEntry(from, text, itemId,
				ChatEntry.ENTRY_TYPE.CHAT);
		if (addLineToChatHistory(newMessage) && callback != null) {
			ServiceHelper.reportOnEvent("agentMessage");
			VisitService.setFunnelState(StateHandler.Funnels.AGENT_MSG);
			callback.addNewAgentLine(newMessage);
		}
	}
	
	/**
	 * Same flow as receiveChatMessage, but the entry is built from the header and the form URL.
	 */
	public void receivePciFormMessage(String msgHeader, String pciFormUrl) {
		ChatEntry newMessage = new ChatEntry(msgHeader, pciFormUrl);
		if (addLineToChatHistory(newMessage) && callback != null) {
			ServiceHelper.reportOnEvent("agentMessage");
			VisitService.setFunnelState(StateHandler.Funnels.AGENT_MSG);
			callback.addNewAgentLine(newMessage);
		}
	}	

	/**
	 * Wraps the text as a user chat entry; returns false when the connection is not initialized.
	 */
	public boolean sendChatMessage(String msg) {
		return sendChatMessage(new ChatEntry(msg, ChatEntry.FROM_USER_MSG,
				ChatEntry.ENTRY_TYPE.CHAT));
	}
	
	/**
	 * Does nothing when the connection is not initialized. The POST runs on a new thread so the
	 * network call does not block the caller; for an engagement id of 42 the submit path is
	 * "submit/42".
	 */
	public void sendPciFormToken(final String fromJson) {
		if (chatConnectionHandler == null
				|| chatConnectionHandler.getChatEventHandler() == null
				|| chatConnectionHandler.getIntroChatResponse() == null) {
			return;
		}

		final String submitUrl = "submit/"
				+ chatConnectionHandler.getIntroChatResponse()
						.getEngagementId();
		Runnable command = new Runnable() {
			@Override
			public void run() {
				// The intro response is read again when the thread runs, so the form URL and
				// cookie header are those current at that moment, not at the call.
				try {
					HttpHelper.sendPostRequest(chatConnectionHandler.getIntroChatResponse().getPciFromUrl(), submitUrl, fromJson, chatConnectionHandler.getIntroChatResponse().getCookieHeader(), null);
				} catch (IOException e) {
					LPMobileLog.e(e);
				}
			}
		};
		new Thread(command).start();
	}
	
	/**
	 * Updates the secure form entry with the given item id: marks it as submitted,
	 * or disables it when the form was not submitted.
	 * @param itemId - used for identify the entry to update
	 * @param isSubmitted - whether the secure form was submitted successfully
	 */
	public void updateSecureFormEntry(String itemId, boolean isSubmitted) {
		// Every PCI_FORM entry whose item id matches, ignoring case, is updated, not only the
		// first. Each such entry must have a non-null item id, or equalsIgnoreCase throws. A
		// submitted form gets the success title and clears the secure-form flag; otherwise the
		// entry is disabled and gets the invalid-form title.
		if (chatHistory != null) {
			for (ChatEntry entry : chatHistory) {
				if (entry.getEntryType() == ChatEntry.ENTRY_TYPE.PCI_FORM && entry.getItemId().equalsIgnoreCase(itemId)) {
					if (isSubmitted) {
						entry.setFrom(LocalizedStringsHandler
								.getStringMsg("SecureForm.SubmittedSuccessfully"));
						WebViewFragment.mIsSecureForm = false;
					} else {
						entry.setIsEnable(false);
						entry.setFrom(LocalizedStringsHandler
								.getStringMsg("SecureForm.InvalidFormTitle"));
					}
				}
			}
		}
	}

	/**
	 * Wraps the bitmap as a user photo entry; the upload itself reads the photo again from the
	 * stored path or URI.
	 */
	public boolean sendChatMessage(Bitmap photo) {
		return sendChatMessage(new ChatEntry(photo, ChatEntry.FROM_USER_MSG,
				ChatEntry.ENTRY_TYPE.PHOTO));
	}

	/**
	 * Returns false and sends nothing when the connection is not initialized. Otherwise the entry
	 * is recorded before sending, and the result of addLineToChatHistory is ignored, so a
	 * duplicate entry is still sent.
	 */
	private boolean sendChatMessage(ChatEntry theEntry) {
		boolean result = true;
		if (chatConnectionHandler == null
				|| chatConnectionHandler.getChatEventHandler() == null
				|| chatConnectionHandler.getIntroChatResponse() == null) {
			LPMobileLog
					.e("In sendChatMessage, Failed to send message '"
							+ theEntry.getContentDescription()
							+ "', because chat connection is not initialized");
			result = false;
		} else {
			addLineToChatHistory(theEntry);
			ServiceHelper.reportOnEvent("visitorMessage");
			VisitService.setFunnelState(StateHandler.Funnels.VISITOR_MSG);
			//send to server the photo parameters and image
			if (theEntry.getPhotoSharing() != null){
				// Photo entries do not go through sendLine; they are uploaded by
				// SendPhotoRequestTask using the media URL and engagement id.
				sendChatPhotoSharingMessage();
			}
			else{
			chatConnectionHandler.getChatEventHandler().sendLine(
					theEntry,
					chatConnectionHandler.getIntroChatResponse()
							.getCookieHeader());
			}
			// Relies on the entry having been added above. For example, the first visitor message,
			// sent while the state is CHAT_CONNECTION_ESTABLISH, leaves one history entry and
			// moves the state to WAITING_AGENT_ACCEPT.
			if (chatHistory.size() == 1
					&& StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.CHAT_CONNECTION_ESTABLISH) {
				StateHandler
						.setChatLifecycle(StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT);
			}
		}
		return result;
	}

	public void sendLogout(LPMobileEndChatCallback theHandler) {
		if (LPMobileLog.isDebug()) {
			LPMobileLog
					.d("<ChatManager.sendLogout> send chat end command to the server");
		}

		// A null argument keeps any callback stored earlier instead of clearing it.
		if (theHandler != null) {
			lpMobileEndChatCallback = theHandler;
		}
		// With no intro response, no request is made and the stored callback is told at once with
		// true.
		if (chatConnectionHandler != null
				&& chatConnectionHandler.getIntroChatResponse() != null) {
			chatConnectionHandler.getChatEventHandler().sendLogout(
					chatConnectionHandler.getIntroChatResponse()
							.getCookieHeader(),
					chatConnectionHandler.getIntroChatResponse()
							.getEngagementId(), lpMobileEndChatCallback);
		} else if (lpMobileEndChatCallback != null) {
			lpMobileEndChatCallback.handle(true);
		}
	}

	/**
	 * Linear search on each call; returns true only when the entry was appended.
	 */
	private boolean addLineToChatHistory(ChatEntry theEntry) {
		boolean result = false;
		if (!chatHistory.contains(theEntry)) {
			chatHistory.add(theEntry);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public void endChatService() {
		endChatService(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
	}

	/**
	 * Order matters: state and flags are reset and history is cleared before the connection is
	 * told to end, and the tab overlay is refreshed last, after the state has changed.
	 */
	public void endChatService(StateHandler.ChatLifeCycle nextState) {
		LPMobileLog.i("<CHAT SERVICE> End chat session");
		StateHandler.setChatLifecycle(nextState);
		StateHandler.setOverlayActivityUp(false);
		StateHandler.setAutoRestartChatActivity(false);
		VisitService.setFunnelState(StateHandler.Funnels.VISITTED);
		chatHistory.clear();
		chatConnectionHandler.endChatRequest();
		VisitService.getTabOverlayHandler().handleTab();
	}

	/**
	 * Typing notices are dropped without logging when the connection is not initialized.
	 */
	public void sendStopTyping() {
		if (chatConnectionHandler == null
				|| chatConnectionHandler.getChatEventHandler() == null
				|| chatConnectionHandler.getIntroChatResponse() == null) {
			return;
		}
		chatConnectionHandler.getChatEventHandler().sendTypeStop(
				chatConnectionHandler.getIntroChatResponse().getCookieHeader());
	}

	/**
	 * Same guard as sendStopTyping; the start notice carries the cookie header of the intro
	 * response.
	 */
	public void sendStartTyping() {
		if (chatConnectionHandler == null
				|| chatConnectionHandler.getChatEventHandler() == null
				|| chatConnectionHandler.getIntroChatResponse() == null) {
			return;
		}
		chatConnectionHandler.getChatEventHandler().sendTypeStart(
				chatConnectionHandler.getIntroChatResponse().getCookieHeader());
	}

	/**
	 * Switches the window's screen-sharing animation into sharing mode when a window is
	 * registered.
	 */
	public void screenSharingMode() {
		if (callback != null) {
			callback.getScreenSharingAnimation().screenSharingMode();
		}

	}

	public void sendScreenshot(Image image) {
	}

	/**
	 * The cursor events below forward to the window's screen-sharing animation and are dropped
	 * when no window is registered.
	 */
	public void receiveCursorStart() {
		if(LPMobileLog.isDebug()){
			LPMobileLog.d("got cursor start");
		}
		if (callback != null)
			callback.getScreenSharingAnimation().cursorStart();
	}

	public void receiveCursorStop() {
		if(LPMobileLog.isDebug()){
			LPMobileLog.d("got cursor stop");
		}
		if (callback != null)
		callback.getScreenSharingAnimation().cursorStop();
	}

	/**
	 * Coordinates are passed on unchanged.
	 */
	public void receiveCursorMove(int x, int y) {
		if(LPMobileLog.isDebug()){
			LPMobileLog.d("got cursor move " + x + "," + y);
		}
		if (callback != null)
		callback.getScreenSharingAnimation().cursorMove(x, y);
	}

	public void receiveCursorClick(int x, int y) {
		if(LPMobileLog.isDebug()){
			LPMobileLog.d("got cursor click " + x + "," + y);
		}
		if (callback != null)
		callback.getScreenSharingAnimation().cursorClick(x, y);
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void setImage(Image img) {
		synchronized (imageMutex) {
			image = img;
		}
	}

	/**
	 * Reads under the same lock used by setImage, so the returned reference is the one last set.
	 */
	public Image getImage() {
		Image result = null;
		synchronized (imageMutex) {
			result = image;
		}
		return result;
	}

	public void setTextInProgress(String textInProgress) {
		this.textInProgress = textInProgress;
	}

	public String getTextInProgress() {
		return textInProgress;
	}

	public boolean isScreenSharingOn() {
		return isScreenSharingOn;
	}

	public void setScreenSharing(boolean isScreenSharingOn) {
		this.isScreenSharingOn = isScreenSharingOn;
	}

	public void setNextScreenshotSendTime(long nextScreenshotSendTime) {
		this.nextScreenshotSendTime = nextScreenshotSendTime;
	}

	public long getNextScreenshotShareTime() {
		return nextScreenshotSendTime;
	}

	public List<ChatEntry> getChatHistory() {
		return chatHistory;
	}

	public void showAdvisory(String msg) {
		if (callback != null) {
			callback.showAdvisory(msg);
		}
	}

	public void showAgentTypingStarted() {
		if (callback != null) {
			callback.showAgentTypingStarted();
		}
	}

	/**
	 * Ignored when the state is NOT_IN_CHAT, POST_CHAT_SURVEY, CHAT_ENDED or CHAT_END_ALERT, so a
	 * repeated end event or one during the post-chat survey has no effect.
	 */
	public void agentEndChat() {
		if (StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.NOT_IN_CHAT
				&& StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.POST_CHAT_SURVEY
				&& StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.CHAT_ENDED
				&& StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.CHAT_END_ALERT) {
			LPMobileLog
					.i("<ChatManager.agentEndChat> Agent end the chat, chat state is: "
							+ StateHandler.getChatLifecycle());

			textInProgress = ""; // discard any unsent text

			StateHandler.setEndChat();

			// notify client agent left
			LPMobileDelegateAPI theClientDelegate = ChatServiceFactory
					.getInstance().getDelegateAPI();
			if (theClientDelegate != null) {
				LPMobileLog
						.i("<Delegate Method> set onEndChat - by agent");
				ServiceHelper.reportOnEvent("chatEnd");
				theClientDelegate.onEndChat(false);
			}

			// With a window open, the window handles the session end; without one, the session is
			// torn down here directly.
			if (callback != null) {
				callback.onSessionEnd();
			}
			else {
				endChatService();
			}
		} else {
				LPMobileLog
						.i("Ignore this end Chat event - the chat is in state: "
								+ StateHandler.getChatLifecycle());
		}
	}

	/**
	 * The connection handler is told of the failure and asked to end the request before the window
	 * is notified.
	 */
	public void chatConnectionFailed() {
		LPMobileLog
				.e("Notify by the server that the sse chat connection was failed");

		// close connection and mark in handler that we are not in session
		if (chatConnectionHandler != null) {
			chatConnectionHandler.chatConnectionFailed();
			chatConnectionHandler.endChatRequest();
		}

		if (callback != null) {
			callback.onChatConnectionFailed();
		}
	}

	public ChatWindowManage getCallback() {
		return callback;
	}

	/**
	 * Unlike the typing methods, this has no guard and expects a registered handler with an event
	 * handler and intro response.
	 */
	public void sendEmailChatRequest(String email){
		chatConnectionHandler.getChatEventHandler().sendChatHistory(email, chatConnectionHandler.getIntroChatResponse()
				.getCookieHeader());
	}

	public String getChatDomain(){
		return chatDomain;
	}	
	
	/**
	 * The survey is stored for every type, so a POSTCHAT survey stays here until
	 * showPostChatSurveyView uses it at the end of the chat.
	 */
	public void showSurveyView(Survey theSurvey) {
				
		LPMobileLog.i(new StringBuilder().append("<SURVEY> Request to show survey type: ").append(theSurvey.getType()).toString());

		survey = theSurvey;
		switch (theSurvey.getType()) {
		case PRECHAT:			
			StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.PRE_CHAT_SURVEY);
			ServiceHelper.reportOnEvent("prechatSurveyShow");
			ChatViewManager.showViewForState();
			break;

		case OFFLINE:
			LPMobileDelegateAPI lpMobileDelegateAPI = ChatServiceFactory
					.getInstance().getDelegateAPI();
			// When the client delegate asks for a custom action, the offline survey is skipped
			// entirely.
			if (lpMobileDelegateAPI != null
					&& lpMobileDelegateAPI
							.shouldUseCustomActionForChatNotAnswered()) {
				// Call the delegate method to allow the customer to offer their own custom flow
				endChatService();
				// endChatService has just set NOT_IN_CHAT; this overwrites it with CHAT_ENDED
				// before the view is shown.
				StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.CHAT_ENDED);
				ChatViewManager.showViewForState();
				LPMobileLog.i("<showSurveyView> issue delegate method : shouldUseCustomActionForChatNotAnswered()");
				lpMobileDelegateAPI.customActionForChatNotAnswered();
			} else {
				StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.OFFLINE_SURVEY);
				ServiceHelper.reportOnEvent("offlineSurveyShow");
					
				// The overlay flag is set before resuming, so a second offline survey event does
				// not resume the session again; in the background or with the overlay up, only the
				// view for the new state is shown.
				if (ApplicationLifecycleHandler.isAppForeground()
						&& !StateHandler.isOverlayActivityUp()) {
					LPMobileLog.i("<SURVEY> Resume chat session and show offline survey");
					StateHandler.setOverlayActivityUp(true);
					ChatServiceFactory.getInstance().getChatService(null).resumeChatSession();
				} else  {
					ChatViewManager.showViewForState();
				}
						
			}
			break;

		case POSTCHAT:
			if (LPMobileLog.isDebug())
				LPMobileLog
						.d("<SURVEY> Got post chat survey to show at the end of the chat");
			// not showing post chat now - it is shown at the end of the chat
			break;
		}
	}

	/**
	 * The end callback is replaced even when null. Without a stored survey, the lifecycle goes
	 * straight to CHAT_ENDED instead of POST_CHAT_SURVEY.
	 */
	public void showPostChatSurveyView(LPMobileEndChatCallback theHandler) {
		
		LPMobileLog.i("<showPostChatSurveyView> Request to show post survey");
		lpMobileEndChatCallback = theHandler;
		chatHistory.clear();
		ServiceHelper.reportOnEvent("chatWindowHide");
		
		if (survey != null){
			StateHandler
				.setChatLifecycle(StateHandler.ChatLifeCycle.POST_CHAT_SURVEY);
			ServiceHelper.reportOnEvent("postChatSurveyShow");
		}
		else{
			if(LPMobileLog.isDebug()){
				LPMobileLog.d("<showPostChatSurveyView> Post chat survey is empty - close the chat window");
			}
			StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.CHAT_ENDED);
			
		}
		ChatViewManager.showViewForState();
	}	
	
	/**
	 * Moves the lifecycle to CHAT_CONNECTION_ESTABLISH, the state that sendChatMessage checks to
	 * detect the first visitor message.
	 */
	public void showChatView() {
		
		if(LPMobileLog.isDebug()){
			LPMobileLog.d("<showChatView> Request to show chat window");
		}
		StateHandler
				.setChatLifecycle(StateHandler.ChatLifeCycle.CHAT_CONNECTION_ESTABLISH);
		ChatViewManager.showViewForState();
	}	
	
	public Survey getSurvey() {

		return survey;
	}

	/**
	 * Requires a stored survey and an initialized connection. Only PRECHAT changes the view here;
	 * the OFFLINE and POSTCHAT flows finish in SurveySubmitted.
	 */
	public void submitSurvey(boolean skipped) {

		LPMobileLog.i("<SURVEY.submitSurvey> submit the survey type: "
				+ survey.getType());
				
		chatConnectionHandler.getChatEventHandler().sendSurvey(
				chatConnectionHandler.getIntroChatResponse().getCookieHeader(),
				survey, skipped);

		switch (survey.getType()) {
		case PRECHAT:
			StateHandler
					.setChatLifecycle(StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT);
			ServiceHelper.reportOnEvent("prechatSurveySubmit");
			ChatViewManager.showViewForState();
			break;
		case OFFLINE:		
			
			ServiceHelper.reportOnEvent("offlineSurveySubmit");
			
			break;
		case POSTCHAT:
			ServiceHelper.reportOnEvent("postchatSurveySubmit");
			break;
		}
	}
	
	public boolean isShowPostChat() {
		return showPostChat;
	}

	/**
	 * Special case for post chat survey. The survey is saved here until the
	 * end of the chat.
	 * @param theShowPostChat whether a survey should be shown at the end of the chat
	 * @param theSurvey the survey to keep
	 */
	public void setShowPostChat(boolean theShowPostChat, Survey theSurvey) {
		if(LPMobileLog.isDebug()){
			LPMobileLog.d("<ChatManager.setShowPostChat> Got offline survey to show at the end of the chat");
		}
		// Overwrites any survey stored earlier by showSurveyView.
		showPostChat = theShowPostChat;
		survey = theSurvey;
	}
	
	/**
	 * Shows the view for the current chat state.
	 */
	public void showChatEndAlertView() {
		
		ChatViewManager.showViewForState();
	}
	
	/**
	 * A handler for submit survey callback that notify when done submit survey to the server
	 * @param success indicate if the submit to the server succeed
	 * @param showConfirmAlert flag to enable/disable the alert
	 */
	public void SurveySubmitted(boolean success, boolean showConfirmAlert) {
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("<ChatManager.SurveySubmitted> survey type: "
					+ survey.getType() + ", success: " + success
					+ ", show confirmation alert: " + showConfirmAlert);
		}
		// The survey is cleared before logout and the state change, so getSurvey returns null from
		// here on.
		survey = null;

		// The toast appears only when the submit succeeded and the alert was asked for; it runs on
		// the UI thread of the current foreground activity.
		if (showConfirmAlert && success) {
			final Activity activity = ApplicationLifecycleHandler.getCurrentForeGroundActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(activity, LocalizedStringsHandler
							.getStringMsg("Survey.SubmitOfflineSurveyAlertBody"), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

					toast.show();
				}
			});

		}
		
		// Send logout to the server
		sendLogout(null);	
		
		// Set after sendLogout(null), which reuses the end callback stored earlier.
		StateHandler
				.setChatLifecycle(StateHandler.ChatLifeCycle.CHAT_ENDED);
		ChatViewManager.showViewForState();
	
	}

	/**
	 * Source of the next photo to share; a non-empty path takes precedence over the URI.
	 */
	private Uri currentPhotoUri;
	private String currentPhotoPath;

	public void setCurrentPhotoUri(Uri mCurrentPhotoPath) {
		this.currentPhotoUri = mCurrentPhotoPath;
	}

	public String getCurrentPhotoPath() {
		return currentPhotoPath;
	}

	public void setCurrentPhotoPath(String currentPhotoPath) {
		this.currentPhotoPath = currentPhotoPath;
	}

	/**
	 * Array order must match SendPhotoRequestTask, which reads the media URL from index 0 and the
	 * engagement id from index 1.
	 */
	private void sendChatPhotoSharingMessage() {
		SendPhotoRequestTask sendPhotoRequestTask = new SendPhotoRequestTask();
		String[] mediaUrl = { chatConnectionHandler.getIntroChatResponse()
				.getMediaURL(), chatConnectionHandler.getIntroChatResponse()
				.getEngagementId() };
		sendPhotoRequestTask.execute(mediaUrl);
	}

	/**
	 * Bounds of 150 by 150 for the thumbnail, against 600 by 600 for the uploaded photo.
	 */
	public Bitmap getLastThumbnailToShare() {
		Bitmap photo = null;
		if (!ServiceHelper.isEmpty(currentPhotoPath)) {
			photo = ServiceHelper.getBitmapFromFile(currentPhotoPath, 150, 150);
		} else if (currentPhotoUri != null) {
			photo = ServiceHelper
					.getBitmapFromFile(currentPhotoUri, 150, 150);
		}
		return photo;
	}

	private Bitmap getLastPhotoToShare() {
		Bitmap photo = null;
		if (!ServiceHelper.isEmpty(currentPhotoPath)) {
			photo = ServiceHelper.getBitmapFromFile(currentPhotoPath, 600, 600);
		} else if (currentPhotoUri != null) {
			photo = ServiceHelper
					.getBitmapFromFile(currentPhotoUri, 600, 600);
		}
		return photo;
	}

	class SendPhotoRequestTask extends AsyncTask<String, Void, Void> {

		private SendPhotoRequestTask() {
		}

		@Override
		protected Void doInBackground(String... params) {
			boolean isSuccess = false;
			String mediaURL = params[0];
			String engagementId = params[1];

			final Activity currentForeGroundActivity = ApplicationLifecycleHandler
					.getCurrentForeGroundActivity();
			// Both sources are cleared right after reading, whether or not the upload succeeds, so
			// a later send will not re-upload the same photo.
			Bitmap bitmap = getLastPhotoToShare();
			currentPhotoUri = null;
			currentPhotoPath = null;
			if (bitmap != null) {
				ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				// JPEG at quality 30 keeps the upload small.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 30,
						byteArrayBitmapStream);
				try {
					if(LPMobileLog.isDebug()){
						LPMobileLog.d("<ChatManager.SendPhotoRequestTask> Send photo sharing to the server, URL: " + 
								mediaURL + "upload" );
					}
					// "upload" is appended to the media URL with no separator added.
					HttpMultipartClient uploader = new HttpMultipartClient(
							mediaURL + "upload");
					uploader.connectForMultipart();
					uploader.addFilePart("file",
							"lpmobile_android_upload",
							byteArrayBitmapStream.toByteArray());
					uploader.addFormPart("engagement_key", engagementId);
					uploader.finishMultipart();
					uploader.getResponse();

					if (LPMobileLog.isDebug()) {
						LPMobileLog.d("<ChatManager.SendPhotoRequestTask> Finish sending photo sharing to the server - Delete photo if exist");
					}
										
					//Delete the photo from the photo gallery
					ServiceHelper.deleteExternalStoragePublicFolder();
					isSuccess = true;
				} catch (Throwable e) {
					// Any Throwable, from the upload or from the deletion, leaves isSuccess false,
					// so the failure alert below is shown.
					LPMobileLog
							.e("<ChatManager.SendPhotoRequestTask> Failed to upload the photo to the server, engagementId: "
									+ engagementId);
					LPMobileLog.e(e);
				}

			} else {
				LPMobileLog
						.i("<ChatManager.SendPhotoRequestTask> Failed to upload the photo, Didn't found the photo. engagementId: "
								+ engagementId);
			}

			// Reached both when no bitmap was found and when the upload failed; the alert must be
			// posted to the UI thread because this runs in the background.
			if (!isSuccess) {
				currentForeGroundActivity.runOnUiThread(new Runnable() {
					public void run() {
						String msg = LocalizedStringsHandler
								.getStringMsg("PhotoSharing.AttachFailedAlert");

						UIHelper.showValidationErrorMsg(
								currentForeGroundActivity, msg,
								"photo_sharing", Toast.LENGTH_LONG);

					}
				});
			}

			// No onPostExecute is defined; all user feedback happens inside doInBackground.
			return null;
		}

	}
}
