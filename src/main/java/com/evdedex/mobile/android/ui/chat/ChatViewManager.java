/*
 * Statically maps the current StateHandler chat lifecycle to what the chat activity's container
 * shows: a loading screen, survey, chat window, web view, plus-menu dialog or alert dialog. The
 * constructor records the activity and container id in static fields that every later call uses,
 * so it must run first. When the app is in the background and the user was not sent to a helper
 * app, it finishes the activity and sets auto restart instead of touching fragments. Fragments are
 * looked up by tag so repeated calls do not stack duplicates. Without a fragment manager, or while
 * finishing, it asks the chat service to resume the session unless the chat has ended.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.survey.MainSurveyFragment;

public class ChatViewManager {

	private final static  String chatMainWindowFragment= "ChatMainWindowFragment";
	private final static  String chatWebViewFragment= "ChatWebViewFragment";
	private final static  String  ChatAlertFragmentTag= "ChatAlertDialog";
	private final static String loadingScreenFragmentTag = "LoadingScreenFragment";
	private final static String surveyFragmentTag = "SurveyFragment";
	private final static String plusMenuFragment = "PlusMenuFragment";
	/**
	 * Holds the last activity passed to the constructor; each call of showViewForState acts on it.
	 */
	private static FragmentActivity activity = null;
	private static int lastViewId = -1;


	public ChatViewManager(FragmentActivity chatMainActivity, int chatViewId) {

		activity = chatMainActivity;
		lastViewId = chatViewId;
		

	}

	/**
	 * For SHOW_WEB_VIEW, parms[0] is the URL, parms[1] is "true" or "false" for a secure form, and
	 * parms[2] is the form session id when it is secure. For the alert states, parms[0] is passed
	 * to the alert as "param". The returned view is never assigned, so callers get null.
	 */
	public static View showViewForState(String... parms){

		View view = null;
		LPMobileLog.i("<ChatViewManager.showViewForState> chat state: " + StateHandler.getChatLifecycle());
		
		// In the background, the activity closes and auto restart is set so the chat reopens on
		// return. A pending helper-app flag is consumed instead, and the update goes on.
		if(!ApplicationLifecycleHandler.isAppForeground()){
			if(!StateHandler.isMoveToHelperApp()){
				LPMobileLog.i("<ChatViewManager.showViewForState> Application is on the background - kill the activity and show the view when the app is resume");
				
				StateHandler.setOverlayActivityUp(false);
				
				//Set state to autoStart chat activity when chat returns to foreground
				StateHandler.setAutoRestartChatActivity(true);
				activity.finish();
				
				return view;				
			}
			// the application has sent the user to helper app
			else {
				StateHandler.setMoveToHelperApp(false);
			}
			
			
			//Otherwise continue as usual. We need to update the view
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if(fragmentManager != null && !activity.isFinishing()){

			// Orientation is reset to full sensor on each call; the secure form case below locks
			// it again.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			switch (StateHandler.getChatLifecycle()) {
			case NOT_IN_CHAT:
			case LOADING_SCREEN:
				// The tag lookup ensures repeated loading-state calls add only one loading
				// fragment.
				Fragment loadingScreenFragment = fragmentManager.findFragmentByTag(loadingScreenFragmentTag);
				if (loadingScreenFragment == null) {
					loadingScreenFragment = new LoadingScreenFragment();
					fragmentManager.beginTransaction().add(lastViewId, loadingScreenFragment, loadingScreenFragmentTag).commit();
				}
				break;

			case POST_CHAT_SURVEY:
			case OFFLINE_SURVEY:
			case PRE_CHAT_SURVEY:

				// Remove loadingFragment
				Fragment loadingFragment = fragmentManager.findFragmentByTag(loadingScreenFragmentTag);
				if (loadingFragment != null) {
					fragmentManager.beginTransaction().remove(loadingFragment).commit();
					if(LPMobileLog.isDebug()) {
						LPMobileLog.d("<ChatViewManager.showViewForState>loadingFragment, Remove old instance");
					}
				}

				// Remove old survey fragment
				Fragment surveyFragment = fragmentManager.findFragmentByTag(surveyFragmentTag);
				if (surveyFragment != null) {
					fragmentManager.beginTransaction().remove(surveyFragment).commit();
					if(LPMobileLog.isDebug()) {
						LPMobileLog.d("<ChatViewManager.showViewForState>MainSurveyFragment, Remove old instance");
					}
				}


				Fragment mainSurveyFragment = new MainSurveyFragment();
				if(LPMobileLog.isDebug()) {
					LPMobileLog.d("<ChatViewManager.showViewForState>MainSurveyFragment, beginTransaction mainSurveyFragment");
				}
				
				fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(lastViewId, mainSurveyFragment, surveyFragmentTag).commit();

				break;

			case IN_CHAT:
			case CHAT_CONNECTION_ESTABLISH:
			case WAITING_AGENT_ACCEPT:

				// Remove loadingFragment
				loadingFragment = fragmentManager.findFragmentByTag(loadingScreenFragmentTag);
				if (loadingFragment != null) {
					fragmentManager.beginTransaction().remove(loadingFragment).commit();
					if(LPMobileLog.isDebug()) {
						LPMobileLog.d("<ChatViewManager.showViewForState>loadingFragment, Remove old instance");
					}
				}

				// Remove old web fragment
				Fragment webViewFragment = fragmentManager.findFragmentByTag(chatWebViewFragment);
				if (webViewFragment != null) {
					fragmentManager.beginTransaction().remove(webViewFragment).commit();
					if(LPMobileLog.isDebug()) {
						LPMobileLog.d("<ChatViewManager.showViewForState>webViewFragment, Remove old instance");
					}
				}

				Fragment chatWindowFragment = fragmentManager.findFragmentByTag(chatMainWindowFragment);

				// The chat window is created only when absent, so repeated in-chat calls keep the
				// existing fragment; any open alert is dismissed before the replace.
				if (chatWindowFragment == null) {

					// Remove old alert fragment
					DialogFragment chatAlertFragment = (DialogFragment) fragmentManager.findFragmentByTag(ChatAlertFragmentTag);
					if (chatAlertFragment != null) {
						chatAlertFragment.dismiss();
					}

					chatWindowFragment = new ChatMainFragment();
					fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(lastViewId, chatWindowFragment, chatMainWindowFragment).commit();				
				}



				break;
			case SHOW_WEB_VIEW:
				webViewFragment = fragmentManager.findFragmentByTag(chatWebViewFragment);

				// An existing web fragment is kept, and arguments are passed only when it is first
				// created. Boolean.parseBoolean returns true only for "true", ignoring case.
				if (webViewFragment == null) {
					webViewFragment = new WebViewFragment();
					
					if (parms.length > 0) {
						Bundle webViewBundle = new Bundle();
						webViewBundle.putString("load_url", parms[0]);
						webViewBundle.putBoolean("is_secure_form", Boolean.parseBoolean(parms[1]));
						
						if(Boolean.parseBoolean(parms[1]))
						{
							// A secure form locks orientation to the value from ServiceHelper,
							// overriding the full-sensor setting above.
							activity.setRequestedOrientation(ServiceHelper.getScreenOrientation(activity));
							webViewBundle.putString("form_session_id", parms[2]);	
						}
						
						webViewFragment.setArguments(webViewBundle);
					}

					
					fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(lastViewId, webViewFragment, chatWebViewFragment).commit();
				}
				break;

			case SHOW_PLUS_MENU:
			case SHOW_PHOTO_ALERT:

				
				Fragment plusMenu = fragmentManager.findFragmentByTag(plusMenuFragment);
				
				if (plusMenu == null) {
					
					// The plus menu needs the chat window behind it. If that is missing, the state
					// becomes IN_CHAT and the method recurses to load it, and no menu is shown in
					// this call. Example: SHOW_PHOTO_ALERT with no chat fragment loads the chat
					// window and leaves the state at IN_CHAT.
					Fragment mainWindowFragment = fragmentManager.findFragmentByTag(chatMainWindowFragment);
					if(mainWindowFragment == null){
						if(LPMobileLog.isDebug()) {
							LPMobileLog.d("There is no chat window in the background - load the chat window");
						}
						//Load the chat window in the background first
						StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
						showViewForState();
					} else {
											
						plusMenu = new PlusMenuFragment();
						((DialogFragment)plusMenu).show(fragmentManager, plusMenuFragment);
					}
				}
				break;

			case CHAT_ENDED:

				// Reset the overlay and auto restart flags and close the activity
				StateHandler.setOverlayActivityUp(false);
				StateHandler.setAutoRestartChatActivity(false);
				activity.finish();
				break;
			case NETWORK_DISCONNECTED:
			case CHAT_END_ALERT:
			case SHOW_WEB_ALERT:
			case SHOW_PHONE_ALERT:
			case SHOW_EMAIL_ALERT:
			case SHOW_CHAT_FAILED_ALERT:
			
				// Remove old alert fragment
				DialogFragment chatAlertFragment = (DialogFragment) fragmentManager.findFragmentByTag(ChatAlertFragmentTag);
				if (chatAlertFragment != null) {
					chatAlertFragment.dismiss();
				}
				
				// Remove old PlusMenu
				plusMenu = (PlusMenuFragment) fragmentManager.findFragmentByTag(plusMenuFragment);
				if (plusMenu != null) {
					((PlusMenuFragment) plusMenu).dismiss();
				}
				// The overlay stays flagged as up while an alert is shown.
				StateHandler.setOverlayActivityUp(true);

				chatAlertFragment = new ChatAlertFragment();
				if (parms.length > 0) {
					//Pass the given text to the alert
					Bundle alertBundle = new Bundle();
					alertBundle.putString("param", parms[0]);
					chatAlertFragment.setArguments(alertBundle);
				}
				
				chatAlertFragment.show(fragmentManager, ChatAlertFragmentTag);
				break;

			default:
				LPMobileLog.i("<ChatViewManager> Un handle state: " + StateHandler.getChatLifecycle());

			}


				// Runs after the switch for every state, including unhandled ones.
				VisitService.updateTabState();			
			

		}
		else {
			//The fragment manager is not available - try to resume the chat session unless the chat has ended
			if (StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.CHAT_ENDED) {
				if(LPMobileLog.isDebug()) {
					LPMobileLog.d("<ChatViewManager>Try to resume chat - Fragment manager is not initialized, Failed to show the view for state: " + StateHandler.getChatLifecycle());
				}

				// The chat service is fetched with the current foreground activity, since this
				// class's stored activity cannot show views here.
				ChatService chatService = ChatServiceFactory.getInstance().getChatService(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
				if(chatService!=null){
					chatService.resumeChatSession();
				}
			}
		}

		return view;
	}

}
