package com.evdedex.mobile.android.service.visit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.service.StateHandler.TabSetting;
import com.evdedex.mobile.android.service.StateHandler.TabState;
import com.evdedex.mobile.android.service.StateHandler.VisitLifeCycle;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;
import com.evdedex.mobile.android.ui.chat.CircleBadgeCounter;
import com.evdedex.mobile.android.ui.chat.VerticalTabTextView;
import com.evdedex.mobile.android.ui.chat.WebViewFragment;

public class TabOverlayHandler {

	final static int ANIMATION_DURATION = 300;
	Context applicationContext;
	VerticalTabTextView tv;
	LinearLayout clickLayout;
	RelativeLayout overlay;
	LinearLayout badgeCounterLayout = null;
	/**
	 * All WindowManager and view calls are posted to the main looper, so callers on any thread can
	 * use this class. Runnables run in posting order.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	final static int PIXELS_VISIBLE = 0;

	public TabOverlayHandler(Context applicationContext){
		this.applicationContext = applicationContext;
		init();
	}

	private void init() {

		if(LPMobileLog.isDebug()) {
			LPMobileLog.d("Start TabOverlayHandler.init, state:"
					+ StateHandler.getTabState().name());
		} 
		tv = new VerticalTabTextView(applicationContext);
		//Start Chat on tab click !
		clickLayout = new LinearLayout(applicationContext);
		clickLayout.addView(tv); // add the text
		clickLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_WEB_VIEW 
						|| StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_WEB_ALERT) {

					// Leaving an unsubmitted secure form needs confirmation. Only the positive
					// button returns to the chat; the null negative listener just dismisses the
					// dialog.
					if (WebViewFragment.mIsSecureForm && (!WebViewFragment.mSecureFormSubmmitted)) {
						// An AlertDialog needs an activity context; the application context held
						// here cannot host it.
						AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationLifecycleHandler.lpActivity); 
						builder.setMessage(
								LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogMessage"))
								.setTitle(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogTitle"));
						builder.setPositiveButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogClose"), 
								new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int id) { 
								backToChatView(); 
							} 
						}); 
						builder.setNegativeButton(LocalizedStringsHandler.getStringMsg("SecureForm.AlertDialogCancel"), null); 
						builder.show(); 
					} else {
						backToChatView();
					}
				} else {
					// Outside the web view states a click always starts a new session. If no chat
					// service exists, the click only logs.
					ChatService chatService  = ChatServiceFactory.getInstance().getChatService(ApplicationLifecycleHandler.getCurrentForeGroundActivity());
					if(chatService != null) {
						chatService.startNewChatSession();
					}
					else{
						LPMobileLog.e("TabOverlayHandler.initUI - Failed to init the base chat service");
					}
				}
			}

		});

		overlay = new RelativeLayout(applicationContext);
		overlay.addView(clickLayout);
		// The window starts invisible. handleTab decides later whether it becomes visible.
		overlay.setVisibility(View.INVISIBLE);

		// Check if we use annoying alerts
		if (VisitService.getAppSettings().isPopupChatOnNewMsg()) {

			// counter layout
			badgeCounterLayout = new LinearLayout(applicationContext);
			LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(2*CircleBadgeCounter.RADIUS, 2*CircleBadgeCounter.RADIUS);
			CircleBadgeCounter cbc = new CircleBadgeCounter(applicationContext);
			badgeCounterLayout.addView(cbc, rl);
			badgeCounterLayout.setVisibility(View.INVISIBLE); //invisible by default 
		}

		// TYPE_PHONE floats the tab above application windows. FLAG_NOT_FOCUSABLE keeps key input
		// with the activity underneath.
		final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,  
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		windowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		// positioning the badge counter layout
		final WindowManager.LayoutParams windowParamsBadge = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,  
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		windowParamsBadge.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		// Gravity RIGHT measures x inward from the right edge, and the tab is VERTICAL_TEXT_HEIGHT
		// wide. This puts the badge centre on the tab's outer edge: with a width of 40 and a
		// radius of 10, x is 30. A negative y lifts the badge by half the tab's height, to the
		// tab's top edge.
		windowParamsBadge.x = VerticalTabTextView.VERTICAL_TEXT_HEIGHT - CircleBadgeCounter.RADIUS; 
		windowParamsBadge.y = -(VerticalTabTextView.VERTICAL_TEXT_WIDTH / 2);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(overlay, windowParams);
				if (badgeCounterLayout != null) {
					windowManager.addView(badgeCounterLayout, windowParamsBadge);
				}
			}
		});
	}

	/**
	 * Returns from the web view to the chat overlay and re-evaluates the tab.
	 */
	final void backToChatView() {
		// These states must be set before handleTab reads them. Overlay up with the web view down
		// makes handleTab hide the tab while the chat overlay is shown.
		StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);
		StateHandler.setOverlayActivityUp(true);
		StateHandler.setWebViewUp(false);
		handleTab(); //ShowTab if needed
		ChatViewManager.showViewForState(); //Show appropriate overlay
	}

	/**
	 * Decides from the global chat, visit and network state whether the tab should be shown, then
	 * slides and sets visibility to match.
	 */
	public void handleTab(){
		LPMobileLog.i("*************************************************\n"+
				"getTabSetting = " + StateHandler.getTabSetting().name() +"\n"+
				"getVisitLifeCycle = " + StateHandler.getVisitLifeCycle().name() +"\n"+
				"getChatLifecycle = " + StateHandler.getChatLifecycle().name() + "\n" + 
				"isTabShowing = " + VisitService.isTabShowing() + "\n" +
				"isInActiveChat = " + StateHandler.isInActiveChat() + "\n" +
				"isOverlayActivityUp = " + StateHandler.isOverlayActivityUp() + "\n" +
				"isAppForeground = " + ApplicationLifecycleHandler.isAppForeground() + "\n" +
				"TabState:" + StateHandler.getTabState().name() + "\n");
		// Any one condition hides the tab. With the IN_SESSION setting the tab shows only while a
		// chat is active or in one of the listed chat-related states. Going offline always hides
		// it.
		if (
				((StateHandler.isOverlayActivityUp() && !StateHandler.isWebViewUp())) //WebView on top of overlay view is OK but not otherwise
				|| !ApplicationLifecycleHandler.isAppForeground() //if the app is in background
				|| !VisitService.isTabShowing()
				|| StateHandler.getVisitLifeCycle() == VisitLifeCycle.VISIT_SUSPENDED
				|| StateHandler.getTabSetting() == TabSetting.NEVER 
				|| StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_CHAT_FAILED_ALERT 
				|| StateHandler.getChatLifecycle() == ChatLifeCycle.CHAT_FAILED 
				|| StateHandler.getChatLifecycle() == ChatLifeCycle.TAB_CLICK
				|| (StateHandler.getTabSetting() == TabSetting.IN_SESSION 
				&& StateHandler.getChatLifecycle() != ChatLifeCycle.CHAT_CONNECTION_ESTABLISH 
				&& StateHandler.getChatLifecycle() != ChatLifeCycle.WAITING_AGENT_ACCEPT 
				&& StateHandler.getChatLifecycle() != ChatLifeCycle.PRE_CHAT_SURVEY 
				&& StateHandler.getChatLifecycle() != ChatLifeCycle.POST_CHAT_SURVEY 
				&& StateHandler.getChatLifecycle() != ChatLifeCycle.CHAT_END_ALERT 
				&& StateHandler.getChatLifecycle() != StateHandler.ChatLifeCycle.OFFLINE_SURVEY 
				&& !StateHandler.isInActiveChat())  
				|| !NetworkConnectionHandler.getInstance().isOnline()
				) 
		{
			// Sliding runs only when the state is changing. hideTab still runs every time so the
			// window stays invisible even if it was already off.
			if (StateHandler.getTabState() == TabState.ON 
					|| StateHandler.getTabState() == TabState.ANIMATING_OFF) {
				slideOffSupportButton();
			}//if TabState = off or fading off don't do nothing   			
			hideTab();
			LPMobileLog.i("************ hideTab *************");	
		} else /* ShowTab */ {
			// Sliding runs only when the state is changing. showTab still runs every time so the
			// window stays visible and the badge reflects the unread count.
			if (StateHandler.getTabState() == TabState.OFF 
					|| StateHandler.getTabState() == TabState.ANIMATING_ON) {
				slideOnSupportButton();
			}
			showTab();
			// INVITED is reported on every call that reaches this branch, not only when the tab
			// first appears.
			VisitService.reportFunnelEvent(StateHandler.Funnels.INVITED);
			LPMobileLog.i("************ ShowTab *************");				
		}

		if (LPMobileLog.isDebug())  LPMobileLog.d("exit from handle tab....");
	}

	void hideTab() {
		if(LPMobileLog.isDebug())
			LPMobileLog.d("ApplicationLifecycleHandler - Start hideTab");
		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,	
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		windowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		if (overlay != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(LPMobileLog.isDebug())
						LPMobileLog.d("Set tab visibility to INVISIBLE ");
					overlay.setVisibility(View.INVISIBLE);
					WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
					windowManager.updateViewLayout(overlay, windowParams);        
					if (badgeCounterLayout != null) {
						badgeCounterLayout.setVisibility(View.INVISIBLE);
					}
				}
			});
		} else {
			if(LPMobileLog.isDebug())
				LPMobileLog.d("<hideTab> overlay not initialized - didn't hide the tab");
		}
	}

	private void showTab() {
		if(LPMobileLog.isDebug())
			LPMobileLog.d("ApplicationLifecycleHandler - show the tab");
		// This repeats handleTab's foreground check because showTab may run after the app has gone
		// to the background.
		if (!ApplicationLifecycleHandler.isAppForeground()) {
			LPMobileLog.e("ApplicationLifecycleHandler - DO not show the tab, application is in the background");
		} else {
			WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE,	
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);

			windowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

			if (overlay != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(LPMobileLog.isDebug())
							LPMobileLog.d("Set tab visibility to VISIBLE ");
						WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
						overlay.setVisibility(View.VISIBLE);
						windowManager.updateViewLayout(overlay, windowParams);

						// The badge appears only when there are unread agent messages.
						if (badgeCounterLayout != null && StateHandler.getAgentUnreadMsgCounter() > 0){
							badgeCounterLayout.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				LPMobileLog.e("ApplicationLifecycleHandler - DO not show the tab, tab not initialized");
			}
		}
	}

	private void slideOffSupportButton() {

		if (LPMobileLog.isDebug()) LPMobileLog.d("In slideOffSupportButton button state:" + StateHandler.getTabState().name());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (LPMobileLog.isDebug()) LPMobileLog.d("In slideOffSupportButton.run button state:" + StateHandler.getTabState().name());
				AnimationSet animationSet = new AnimationSet(false);
				// PIXELS_VISIBLE of 0 means the whole width leaves the screen. A 40-pixel-wide tab
				// translates from 0 to 40.
				TranslateAnimation translation = new TranslateAnimation(0, PIXELS_VISIBLE + clickLayout.getWidth(),0,0);	
				translation.setDuration(ANIMATION_DURATION);		
				animationSet.setFillAfter(true);
				animationSet.setFillEnabled(true);
				animationSet.addAnimation(translation);
				clickLayout.startAnimation(animationSet);
				LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();
				if (delegateAPI != null) {
					LPMobileLog.i("<Delegate Method> set onHideChatButton");
					delegateAPI.onHideChatButton();
				}
				// The state becomes OFF and the overlay is hidden at once, inside the same posted
				// run.
				StateHandler.setTabState(TabState.OFF);
				overlay.setVisibility(View.INVISIBLE);
				if (LPMobileLog.isDebug()) LPMobileLog.d("slideOffSupportButton after startAnimation - TabState:" + StateHandler.getTabState().name());

			}
		});
	}

	public void slideOnSupportButton(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (LPMobileLog.isDebug()) LPMobileLog.d("In slideOnSupportButton.run button state:" + StateHandler.getTabState().name());
				AnimationSet animationSet = new AnimationSet(false);
				// This slides in from the right, starting one full width off screen and ending at
				// 0. FillAfter keeps the final position.
				TranslateAnimation translation = new TranslateAnimation( PIXELS_VISIBLE + clickLayout.getWidth(),0,0,0);	
				translation.setDuration(ANIMATION_DURATION);		
				animationSet.setFillAfter(true);
				animationSet.setFillEnabled(true);
				animationSet.addAnimation(translation);
				animationSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (LPMobileLog.isDebug()) LPMobileLog.d("SlideOnSupportButton.onAnimationStart TabState:" + StateHandler.getTabState().name());
						overlay.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						if (LPMobileLog.isDebug()) LPMobileLog.d("SlideOnSupportButton.onAnimationRepeat TabState:" + StateHandler.getTabState().name());
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (LPMobileLog.isDebug()) LPMobileLog.d("SlideOnSupportButton.onAnimationEnd TabState:" + StateHandler.getTabState().name());
						overlay.setVisibility(View.VISIBLE);
					}
				});

				clickLayout.startAnimation(animationSet);
				LPMobileDelegateAPI delegateAPI = ChatServiceFactory.getInstance().getDelegateAPI();				
				if (delegateAPI != null) {
					LPMobileLog.i("<Delegate Method> set onShowChatButton");
					delegateAPI.onShowChatButton();
				} 
				// ON is set as soon as the animation starts, so handleTab calls during the 300 ms
				// already see ON and do not start another slide.
				StateHandler.setTabState(TabState.ON);
				overlay.setVisibility(View.VISIBLE); 
				if (LPMobileLog.isDebug()) LPMobileLog.d("slideONSupportButton after startAnimation - TabState:" + StateHandler.getTabState().name());
			}
		});
	}

	public void onDestroy() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (overlay != null) {
					WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
					wm.removeViewImmediate(overlay);
					if (badgeCounterLayout != null) {
						wm.removeViewImmediate(badgeCounterLayout);
					}
				}
			}
		});
	}

	public void updateTabSettings() {
		if (LPMobileLog.isDebug()) {
			LPMobileLog.d("Start TabService.init, state:" + StateHandler.getTabState().name()); 
		}       

		final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,  
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		windowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		// positioning the badge counter layout
		final WindowManager.LayoutParams windowParamsBadge = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,  
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		windowParamsBadge.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		windowParamsBadge.x = VerticalTabTextView.VERTICAL_TEXT_HEIGHT - CircleBadgeCounter.RADIUS; 
		windowParamsBadge.y = -(VerticalTabTextView.VERTICAL_TEXT_WIDTH / 2);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				overlay.setVisibility(View.INVISIBLE);
				WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
				windowManager.updateViewLayout(overlay, windowParams);

				/*
				 * Call this method every time any style elements in the tab view might change!!!
				 */
				tv.updateView();

				//Re initialize the tab layout now with the new dimensions
				LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(VerticalTabTextView.VERTICAL_TEXT_HEIGHT, VerticalTabTextView.VERTICAL_TEXT_WIDTH);
				tv.setLayoutParams(rl);
				RelativeLayout.LayoutParams rlc = new RelativeLayout.LayoutParams(VerticalTabTextView.VERTICAL_TEXT_HEIGHT, VerticalTabTextView.VERTICAL_TEXT_WIDTH);
				clickLayout.setLayoutParams(rlc);

				//In case the visibility changed - we want to show or hide the tab
				handleTab();

				// The badge is hidden here. It reappears only through showTab, when the unread
				// counter is above zero.
				if (badgeCounterLayout != null) {
					badgeCounterLayout.setVisibility(View.INVISIBLE);
					windowManager.updateViewLayout(badgeCounterLayout, windowParamsBadge);
				}
			}
		});
	}

}
