/*
 * Hosts the chat UI in one full-screen LinearLayout whose id it hands to ChatViewManager, which
 * then swaps fragments into it according to the chat lifecycle kept in StateHandler. A static
 * instance counter keeps one instance alive, and any extra instance finishes at once. Back
 * presses, dialogs and lifecycle callbacks update the StateHandler flags (overlay up, auto
 * restart, web view up) and then return to the chat view, end the chat service through
 * ChatManager, or finish. Image picker and camera results are recorded in onActivityResult and
 * acted on later in onPostResume, which switches to the photo alert state.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class ChatMainActivity extends FragmentActivity{

	/**
	 * Counts live instances across the process: onCreate increments it and onDestroy decrements
	 * it. A second instance sees 2 and finishes itself.
	 */
	private static int numInstances = 0;
	ChatManager chatManager;
	/**
	 * Set in onActivityResult and cleared by getAndSet in onPostResume, so the photo alert is
	 * shown once per returned photo.
	 */
	private AtomicBoolean returnWithPhoto = new AtomicBoolean(false);
	/**
	 * Set only after a camera result; finish then deletes the external public folder through
	 * ServiceHelper.
	 */
	private boolean photoSaved = false;
	/**
	 * The same id is given to ChatViewManager and to the root layout, so fragments are committed
	 * into this container; the two must match.
	 */
	public static final int CONTENT_VIEW_ID = 123456;

	public ChatWindowManage chatWindowManager;

	/**
	 * Request codes that onActivityResult matches against.
	 */
	public static final int ACTIVITY_CAMERA_CODE = 1;
	public static final int ACTIVITY_SELECT_IMAGE_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		numInstances++;

		// A duplicate instance marks the overlay as still up and turns off auto restart, then
		// finishes without building a view. onDestroy still decrements the counter for it.
		if(numInstances > 1) {
			if (LPMobileLog.isDebug())		
				LPMobileLog.d("<ChatMainActivity CREATE CHAT ACTIVITY> An instance of the activity is already running - terminating this one, numInstances = " + numInstances);
			
			StateHandler.setAutoRestartChatActivity(false);
			StateHandler.setOverlayActivityUp(true);

			this.finish();

			return;
		}
		
		ChatService chatService = ChatServiceFactory.getInstance().getChatService(ChatMainActivity.this);
		chatService.removeAllNotifications();

		chatManager = chatService.getChatManager();
		// The constructor stores this activity and the container id in ChatViewManager's static
		// fields, which showViewForState reads, so this must run before the call below.
		new ChatViewManager(this, CONTENT_VIEW_ID);
		LinearLayout outLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		outLayout.setLayoutParams(layoutparams);
		outLayout.setId(CONTENT_VIEW_ID);
		// The container must be the content view before any fragment is committed into its id.
		setContentView(outLayout);

		ChatViewManager.showViewForState();

	}

	public ChatManager getChatManager(){
		return this.chatManager;
	}


	/**
	 * Reads the overlay flag before clearing it, because the IN_CHAT branch depends on whether the
	 * overlay was up. Example: in PRE_CHAT_SURVEY with no survey, the chat service is ended; in
	 * IN_CHAT with a non-empty history, the activity only finishes.
	 */
	protected void closeActivity() {
		boolean overlayWasUp = StateHandler.isOverlayActivityUp();
		StateHandler.setOverlayActivityUp(false);
		StateHandler.setAutoRestartChatActivity(false);
		
		//end the chat service if we are in pre chat survey without new survey answers,
		//or in chat without interactive chat and without a submitted survey
		if((StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.PRE_CHAT_SURVEY && 	

				(chatManager.getSurvey() ==null || !chatManager.getSurvey().isNewAnswers()))||

				//in chat state without interactive chat (history) and not after a submitted survey
				(overlayWasUp && StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.IN_CHAT &&
						chatManager.getChatHistory().isEmpty() && !StateHandler.isSurveySubmitted())) {

			if (LPMobileLog.isDebug()) 
				LPMobileLog.d("<ChatMainActivity.onBackPressed> ending the chat service - no new survey answers or interactive chat");

			// This branch does not call finish here; when reached from onBackPressed,
			// super.onBackPressed has already run.
			chatManager.endChatService();
		}
		else {
			finish();
		}
	}



	/**
	 * Post-chat and offline surveys ask the user to confirm leaving; any other survey type closes
	 * at once. The survey is read without a null check, so it must be set before this is called.
	 */
	public void cancelSurvey() {
		Survey survey = chatManager.getSurvey();

		if (survey.getType() == Survey.SurveyTypes.POSTCHAT || survey.getType() == Survey.SurveyTypes.OFFLINE) {
			//present Leave Survey alert box
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChatMainActivity.this);
					builder.setMessage(LocalizedStringsHandler.getStringMsg("Survey.LeaveSurveyAlertBody"));
					builder.setTitle(LocalizedStringsHandler.getStringMsg("Survey.LeaveSurveyAlertTitle"));
					builder.setPositiveButton(LocalizedStringsHandler.getStringMsg("Survey.LeaveSurveyAlertYesButton"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes submits the survey with false, clears both flags and finishes.
							// No has a null listener, which only dismisses the dialog.
							chatManager.submitSurvey(false);
							StateHandler.setOverlayActivityUp(false);
							StateHandler.setAutoRestartChatActivity(false);
							finish();
						}});


					builder.setNegativeButton(LocalizedStringsHandler.getStringMsg("Survey.LeaveSurveyAlertNoButton"), null);
					builder.show();
				}});
		}
		else {
			//hide the survey. if no new answers close survey UI and chat connection
			if (!survey.isNewAnswers()) {
				if (LPMobileLog.isDebug()) 
					LPMobileLog.d("hide survey - no new answers, close survey UI and chat connection");

				// The chat service is ended only when there are no new answers; with new answers
				// it stays alive while the activity still closes.
				ServiceHelper.reportOnEvent("prechatSurveyCancel");
				getChatManager().endChatService();
			}
			StateHandler.setOverlayActivityUp(false);
			finish();
		}
	}


	/**
	 * Handles three cases. With the overlay up during a post-chat or offline survey, it cancels
	 * the survey. In the web view state, it steps back in web history, or else confirms abandoning
	 * an unsubmitted secure form, or returns to chat. Otherwise it runs default back handling,
	 * then closeActivity.
	 */
	@Override
	public void onBackPressed() {

		if(StateHandler.isOverlayActivityUp() &&
				(StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.POST_CHAT_SURVEY ||
				StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.OFFLINE_SURVEY)){
			cancelSurvey();
		}
		else if(StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.SHOW_WEB_VIEW){

			// Looks up the WebView by a fixed id; the result is null when that view is not
			// present.
			WebView webView = ChatMainActivity.this.findViewById(66666660);
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {	
				if(WebViewFragment.mIsSecureForm && !WebViewFragment.mSecureFormSubmmitted){
					showSecureFormDialog();
				} else {
					backToChatView();
				}
			}
		}
		else {
			super.onBackPressed();
			closeActivity();
		}


	}

	/**
	 * Close clears the web view flag and returns to the chat view; Cancel only dismisses, leaving
	 * the form open.
	 */
	public void showSecureFormDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatMainActivity.this);
		builder.setMessage(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogMessage"));
		builder.setTitle(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogTitle"));


		builder.setPositiveButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogClose"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				StateHandler.setWebViewUp(false);
				backToChatView();
			}
		});

		builder.setNegativeButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogCancel"), null);
		builder.show();
	}

	protected void backToChatView() {

		// IN_CHAT is set before showViewForState, so ChatViewManager removes the web view fragment
		// and shows the chat window.
		StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);

		StateHandler
				.setOverlayActivityUp(true);
		StateHandler
				.setWebViewUp(false);
		TabOverlayHandler tabOverlayHandler = VisitService
				.getTabOverlayHandler();
		// The tab overlay is refreshed only when VisitService has a handler.
		if (tabOverlayHandler != null)
			tabOverlayHandler
					.handleTab();

		ChatViewManager.showViewForState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Uri selectedImage;

		// Only RESULT_OK is handled; a cancelled picker or camera leaves the state untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_SELECT_IMAGE_CODE:

				selectedImage = data.getData();

				if (selectedImage != null) {

					// Tries to resolve a file path from the Uri; when that gives null, the Uri
					// itself is stored so the photo can still be reached.
					chatManager
							.setCurrentPhotoPath(ServiceHelper
									.getRealPathFromUri(getApplicationContext(), selectedImage));

					if (chatManager.getCurrentPhotoPath() == null) {
						chatManager.setCurrentPhotoUri(selectedImage);
					}

					LPMobileLog
							.i("<ChatMainActivity.onActivityResult> Got result from image picker activity,  photo location: "
									+ selectedImage);

					returnWithPhoto.set(true);
				}

				break;
			case ACTIVITY_CAMERA_CODE:

				// For camera results the photo location is read from chatManager, not from the
				// result Intent.
				LPMobileLog
						.i("<ChatMainActivity.onActivityResult> Got result from camera activity, photo location: "
								+ chatManager.getCurrentPhotoPath());

				photoSaved = true;
				returnWithPhoto.set(true);		
				break;

			}
		}
	}
	
	/**
	 * An unsubmitted secure form is recorded as unsuccessful, and the static form flags are reset
	 * so a later back press or pause does not treat it as open. The view then returns to chat.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		//a secure form that was not submitted is abandoned when the activity pauses
		if(StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.SHOW_WEB_VIEW &&
				WebViewFragment.mIsSecureForm && !WebViewFragment.mSecureFormSubmmitted){
			
			this.chatManager.updateSecureFormEntry(WebViewFragment.mFormSessionId, false);	
			WebViewFragment.mIsSecureForm = false;
			WebViewFragment.mSecureFormSubmmitted = false;
			backToChatView();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// getAndSet consumes the flag in one step. SHOW_PHOTO_ALERT makes ChatViewManager show the
		// plus-menu dialog over the chat window.
		if (returnWithPhoto.getAndSet(false)) {
			StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_PHOTO_ALERT);
			ChatViewManager.showViewForState();
		}
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
		numInstances--;
		
		// The last instance is gone - the overlay activity is no longer up.
		if(numInstances == 0){
			StateHandler.setOverlayActivityUp(false);
		}
	}


	/**
	 * Builds the PCI form request, marks the form entry successful and sends the token. If JSON
	 * generation throws, neither the update nor the send happens and the exception is only logged.
	 */
	public void endSecureFormSessionSuccessfully(String uId, String formSessionId)
	{
		try {

			if(chatManager != null){
				String request = JsonGenerator.generatePciFormRequest(uId, formSessionId);

				chatManager.updateSecureFormEntry(formSessionId, true);
				chatManager.sendPciFormToken(request);
			}

		} catch (JSONException e) {
			LPMobileLog.e(e);
		}
	}

	public void startSecureFormSession (String formSessionId)
	{	
		if(chatManager != null){
			// Records the form session as started but not yet successful.
			chatManager.updateSecureFormEntry(formSessionId, false);
		}
	}

	
	/**
	 * Every finish path, including ChatViewManager's activity.finish, deletes saved camera photos
	 * here. Passing 0, 0 turns off the exit transition animation.
	 */
	@Override
	public void finish() {
		super.finish();
		
		if (photoSaved) {
			ServiceHelper.deleteExternalStoragePublicFolder();	
		}
		
		overridePendingTransition(0, 0);
	}

}
