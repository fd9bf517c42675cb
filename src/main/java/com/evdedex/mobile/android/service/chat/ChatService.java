/*
 * Runs the chat session for a host activity. The constructor loads settings and the environment,
 * picks the production or staging chat domain, and wires a ChatManager into a
 * ChatConnectionHandler. Both the start and resume entry points funnel into beginSession.
 * beginSession checks the localized strings, branding and connectivity, opens the connection on a
 * background thread through init, and launches ChatMainActivity. Once registered as a
 * NetworkCallback, onNetworkStateChange closes the connection when the network drops and
 * reconnects when it returns, moving the shared StateHandler chat lifecycle into
 * NETWORK_DISCONNECTED and back. All notifications share one fixed id, so each new one replaces
 * the last.
 */
package com.evdedex.mobile.android.service.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import androidx.core.app.NotificationCompat;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.LPMobileProperties;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.networking.NetworkCallback;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.service.StateHandler.VisitLifeCycle;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.ChatViewManager;
import com.evdedex.mobile.android.ui.chat.ChatWindowManage;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat service: starts and resumes chat sessions and reacts to network state changes.
 */
public class ChatService implements NetworkCallback {

    /**
     * Built in the constructor for the chosen domain and handed to chatConnectionHandler;
     * stopService ends it.
     */
    private ChatManager chatManager = null;
    ChatConnectionHandler chatConnectionHandler = null;
    /**
     * Filled by LPMobilePreferences.load in the constructor; init reads the visitor id from it.
     */
    LPMobileAppSettings appSettings = new LPMobileAppSettings();
    /**
     * Set up by ServiceHelper.updateEnv; startNewChatSession overwrites its account and skill on
     * every call.
     */
    LPMobileEnvironment env = new LPMobileEnvironment();
    Activity activity;
    /**
     * Passed as-is to createChatConnection in init.
     */
    Map<String, Object> extras = new HashMap<String, Object>();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the delayed
     * runnable in endChatSessionByApp runs there.
     */
    public Handler serviceHandler = new Handler();
    /**
     * One fixed id for every notification: notify replaces the previous one, and
     * removeAllNotifications cancels it.
     */
    private final int notificationId = 1212212;
    /**
     * Static, so the package name is read and logged once per process, however many ChatService
     * instances are built.
     */
    private static boolean bootstrap  = false;
    private LocalizedStrings localizedStrings;
	static String bundleID;

    /**
     * Settings are loaded before appSettings is passed to updateEnv. The NetworkConnectionHandler
     * singleton is initialised here with the activity, ahead of init registering this service with
     * it.
     */
    ChatService(Activity activity)
    {
        this.activity = activity;
        LPMobilePreferences.load(activity, appSettings);
        ServiceHelper.updateEnv(activity.getApplicationContext(), env, appSettings);
		
		// Get the app bundle ID once
        if(!bootstrap)
        {
			bundleID = activity.getApplication().getPackageName();
			LPMobileLog.i("App bundleID " + bundleID);
            bootstrap = true;
        }

        String domain;
        // The stored production flag alone picks the domain; false or unset means staging.
        if(ServicesSharedPreferences.retrieveIsProductionEnv(activity))
        {
            domain = LPMobileProperties.getChatProdDomain();
        } else
        {
            domain = LPMobileProperties.getChatStagDomain();
        }
        chatManager = new ChatManager(domain);
        chatConnectionHandler = new ChatConnectionHandler(chatManager);
        NetworkConnectionHandler.getInstance().init(activity);
    }

    /**
     * Resumes the existing chat session.
     */
    public void resumeChatSession()
    {
        if(LPMobileLog.isDebug())
        {
            LPMobileLog.d("<CHAT SERVICE> In resumeChatSession - resume existing chat session");
        }

        beginSession();

    }

    /**
     * Null or empty arguments fall back to VisitService's current values. For example,
     * startNewChatSession(null, "sales") keeps the visit account but uses skill "sales". If
     * compatibilityCheck fails, the method does nothing and logs nothing.
     */
    public void startNewChatSession(String accountNumber, String skill)
    {

        if(ServiceHelper.compatibilityCheck(activity.getResources()))
        {
            if(!ServiceHelper.isEmpty(accountNumber))
            {
                env.setCurrentAccount(accountNumber);
            }
            else
            {
                env.setCurrentAccount(VisitService.getCurrentAccount());
            }

            if(!ServiceHelper.isEmpty(skill))
            {
                env.setCurrentSkill(skill);
            }
            else
            {
                env.setCurrentSkill(VisitService.getCurrentSkill());
            }
            LPMobileLog.i("<CHAT SERVICE> In startNewChatSession - Start new chat for account=" + env.getCurrentAccount() + ", and skill=" + env.getCurrentSkill());

           // Needs a launched visit or an active chat, plus either being online or already
           // NETWORK_DISCONNECTED. The second case lets beginSession run while offline and open
           // the window in that state. Any other case marks the failed alert and refreshes the tab
           // instead.
           if((StateHandler.getVisitLifeCycle() == VisitLifeCycle.VISIT_LAUNCHED || (StateHandler.isInActiveChat())) &&
                   ((NetworkConnectionHandler.getInstance().isOnline() || StateHandler.getChatLifecycle() == ChatLifeCycle.NETWORK_DISCONNECTED)))
           {
               StateHandler.onTabClickedState();
               beginSession();

            }
            else
            {
               if(LPMobileLog.isDebug())
               {
                   LPMobileLog.d("<CHAT SERVICE> In beginSession - Show failed chat connection alert - visit request failed or network disconnect");
               }
               StateHandler.setChatLifecycle(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
               handleTab();
            }
         }
    }

    /**
     * Method that starts the chat service with the default account and skill
     */

    public void startNewChatSession()
    {
       // Both arguments null, so account and skill both come from VisitService.
       startNewChatSession(null, null);
    }


    private void beginSession()
    {

        if(LPMobileLog.isDebug())
        {
            LPMobileLog.d("<CHAT SERVICE> In beginSession - start chat session");
        }

        // Strings are cached on the field and only reread from shared preferences when absent or
        // empty. If they are still empty, the session stops with a chat-failed notification. Its
        // texts come through LocalizedStringsHandler, which returns "" for any string it cannot
        // find.
        if(localizedStrings == null || localizedStrings.getStringsMap().isEmpty())
        {
            localizedStrings =  ServicesSharedPreferences.retrieveLocalizedString(activity);

            if(localizedStrings == null || localizedStrings.getStringsMap().isEmpty())
            {
                if(LPMobileLog.isDebug())
                {
                    LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, failed to retrieve the localized strings");
                }
                createChatFailedNotification();
                return;
            }
        }

        // Proceeds when chat is not disabled by the API. It also proceeds when a chat is in
        // progress or the lifecycle is CHAT_END_ALERT, SHOW_CHAT_FAILED_ALERT or
        // NETWORK_DISCONNECTED, so a disabled chat can still show those states.
        if((!StateHandler.isChatDisabledByAPI() || EvdeDex.chatInProgress() || StateHandler.getChatLifecycle() == ChatLifeCycle.CHAT_END_ALERT || StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_CHAT_FAILED_ALERT ||  StateHandler.getChatLifecycle() == ChatLifeCycle.NETWORK_DISCONNECTED ) )
        {
            // Preferences are consulted only when appSettings holds no branding. A missing
            // branding object or engagement JSON aborts with the failed notification.
            if(appSettings.getBranding() == null)
            {
                Branding branding =  LPMobilePreferences.retrieveBranding(activity);

                if(branding == null ||  branding.getEngagementJson() == null)
                {
                    if(LPMobileLog.isDebug())
                    {
                        LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, failed to retrieve the branding settings");
                    }
                    createChatFailedNotification();
                    return;
                }
            }

            ConnectivityManager connectivityManager  =
                    (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when no network is active, hence the null check
            // before isConnected.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() )
            {
                // In the three alert or disconnect states the connection is not opened, but the
                // activity below still starts to present that state.
                if(StateHandler.getChatLifecycle() != ChatLifeCycle.CHAT_END_ALERT && StateHandler.getChatLifecycle() != ChatLifeCycle.SHOW_CHAT_FAILED_ALERT
                        && StateHandler.getChatLifecycle() != ChatLifeCycle.NETWORK_DISCONNECTED)
                {
                    init();
                } else {
                    if(LPMobileLog.isDebug())
                    {
                        LPMobileLog.d("<CHAT SERVICE> In beginSession - skip init chat connection,  ChatLifecycle: " +StateHandler.getChatLifecycle());
                    }
                }

            }
            else
            {
                // Offline: the window still opens below, now in the failed-alert state.
                StateHandler.setChatLifecycle(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
            }

            // Every path that passes the guard sets the overlay flag and refreshes the tab before
            // starting the activity.
            StateHandler.setOverlayActivityUp(true);
            handleTab();
            Intent i = new Intent(activity.getApplicationContext(), ChatMainActivity.class);

            activity.startActivity(i);
        }
        else
        {
            LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, Chat is disabled by the app");
        }
    }

    /**
     * Each notification method sets the auto-restart flag before posting.
     */
    public void  createNewMsgNotification()
    {
        StateHandler.setAutoRestartChatActivity(true);
        String title =  LocalizedStringsHandler.getStringMsg("AppNotification.NewMessageTitleStr");
        String body =  LocalizedStringsHandler.getStringMsg("AppNotification.NewMessageBodyStr");
        createNotification(title, body);
    }

    public void createEndChatNotification()
    {
        StateHandler.setAutoRestartChatActivity(true);

        String title = LocalizedStringsHandler.getStringMsg("AppNotification.ChatEndTitleStr");
        String body = LocalizedStringsHandler.getStringMsg("AppNotification.ChatEndBodyStr");

        createNotification(title, body);
    }

    public void createNetworkDisconnectNotification()
    {
        StateHandler.setAutoRestartChatActivity(true);
        String title =  LocalizedStringsHandler.getStringMsg("AppNotification.NetworkTitleStr");
        String body =  LocalizedStringsHandler.getStringMsg("AppNotification.NetworkBodyStr");

        createNotification(title,body);

    }

    /**
     * Besides posting, this moves the lifecycle to SHOW_CHAT_FAILED_ALERT and refreshes the tab.
     * It reuses the network disconnect texts.
     */
    public void createChatFailedNotification()
    {
        StateHandler.setChatLifecycle(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
        handleTab();
        StateHandler.setAutoRestartChatActivity(true);
        String title =  LocalizedStringsHandler.getStringMsg("AppNotification.NetworkTitleStr");
        String body =  LocalizedStringsHandler.getStringMsg("AppNotification.NetworkBodyStr");

        createNotification(title,body);
    }

    /**
     * Tapping reopens the class of the last app activity with the MAIN action. CLEAR_TOP with
     * SINGLE_TOP brings an existing instance forward instead of stacking a new one.
     * getLastAppActivity must be non-null here, or the call fails.
     */
    private void createNotification(String title, String body)
    {
        LPMobileLog.i("<CHAT SERVICE> ChatService.createNotification - Create new notification for: " + title);


        Intent notificationIntent = new Intent(activity, ApplicationLifecycleHandler.getLastAppActivity().getClass());
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and FLAG_IMMUTABLE: the intent cannot be altered by the receiving side.
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm =  (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);

        builder.setContentIntent(contentIntent)
        .setContentTitle(title)
        .setContentText(body)
        .setSmallIcon(activity.getApplicationInfo().icon)
        .setTicker(title)
        .setAutoCancel(true);


        Notification n = builder.getNotification();


        nm.notify(notificationId, n);

    }

    public void removeAllNotifications()
    {
        if(!(null == Context.NOTIFICATION_SERVICE))
        {
            LPMobileLog.i("<CHAT SERVICE> ChatService.removeAllNotifications - Remove all notification");
            NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.cancel(notificationId);
        }
    }


    /**
     * Only opens a connection when the handler reports it disconnected. The network work runs on a
     * new thread so the calling thread is not blocked. This service registers for network changes
     * only after createChatConnection returns on that thread, so changes before then are not
     * delivered to it.
     */
    private void init()
    {
        if(ChatConnectionHandler.isChatDisconnected())
        {
            if(LPMobileLog.isDebug())
            {
                LPMobileLog.d("<ChatService.init> init the chat connection to the server");
            }

            Runnable r = new Runnable() {

                @Override
                public void run()
                {
                    String visitorId = appSettings.getVisitorID();

                    // An empty visitor id in this service's settings falls back to the one
                    // VisitService holds.
                    if(ServiceHelper.isEmpty(visitorId))
                    {
                        visitorId = VisitService.getAppSettings().getVisitorID();
                    }

                    chatConnectionHandler.createChatConnection(env, extras,ServicesSharedPreferences.retrieveVisitId(activity) ,visitorId);
                    NetworkConnectionHandler.getInstance().register(ChatService.this);

                }
            };

            (new Thread(r)).start();
        }
        else
        {
            if(LPMobileLog.isDebug())
            {
                LPMobileLog.d("<ChatService.init> Chat connection is open skip create chat connection");
            }
        }
    }

    /**
     * Returns the {@link ChatManager} object of the chat service.
     * @return ChatManager object
     */
    public ChatManager getChatManager()
    {
        return chatManager;
    }

    /**
     * Returns the {@link ChatWindowManage} callback of the chat manager.
     * @return ChatWindowManage object
     */
    public ChatWindowManage getChatWindowManage()
    {
        // May be null; endChatSessionByApp checks it before use.
        return chatManager.getCallback();
    }


    /**
     * Ends the chat service and stops the service of the activity's intent
     */
    void stopService()
    {
        // Order: reset the lifecycle, unregister so no further network callbacks arrive, clear
        // typed text, end the manager, then stop the service named by the activity's intent.
        StateHandler.setChatLifecycle(ChatLifeCycle.NOT_IN_CHAT);
        NetworkConnectionHandler.getInstance().unregister(this);
        chatManager.setTextInProgress("");
        chatManager.endChatService();
        boolean result = activity.stopService(activity.getIntent());
        LPMobileLog.i("<ChatService.stopService> Stop the chat service, success = " + result);
    }

    /**
     * For example, while IN_CHAT the network drops. The connection is closed, the lifecycle
     * becomes NETWORK_DISCONNECTED, and the connection state becomes 3. When the network returns,
     * the pre-disconnect state IN_CHAT is restored and a background thread reconnects and sets the
     * state to 1. A change to false is ignored while the state is 2.
     */
    @Override
    public void onNetworkStateChange(boolean state) {

        ChatLifeCycle chatLifecycle = StateHandler.getChatLifecycle();

        if(LPMobileLog.isDebug())
        {
            LPMobileLog.d("ChatService.onNetworkStateChange - with new state = " + state + ", ChatLifecycle state is: " + chatLifecycle);
        }

        if (chatConnectionHandler != null) {
            if (state) {

                if (chatLifecycle == ChatLifeCycle.NETWORK_DISCONNECTED) {
                    // Network disconnect
                    ChatLifeCycle preState = StateHandler.getChatLifecycleBeforeDisconnect();

                    if(LPMobileLog.isDebug())
                    {
                        LPMobileLog.d("ChatService.onNetworkStateChange - Revert the old chat state from NETWORK_DISCONNECTED to " + preState);
                    }

                    // A chat left while its web view was showing resumes as IN_CHAT rather than
                    // SHOW_WEB_VIEW.
                    if(preState == ChatLifeCycle.SHOW_WEB_VIEW)      //Return to an active chat
                    {
                        preState = ChatLifeCycle.IN_CHAT;
                    }

                    StateHandler.setChatLifecycle(preState) ;
                    // The lifecycle is re-read so the reconnect check below uses the restored
                    // state, not the stale local copy.
                    chatLifecycle = StateHandler.getChatLifecycle();
                }

                // 3 is the value the offline branch sets after closing. If onNetworkDisconnect
                // reset the lifecycle to NOT_IN_CHAT, the list below does not match and no
                // reconnect happens.
                if(ChatConnectionHandler.getChatConnectionState() == 3)
                {
                    if(chatLifecycle == ChatLifeCycle.WAITING_AGENT_ACCEPT || chatLifecycle == ChatLifeCycle.CHAT_CONNECTION_ESTABLISH || chatLifecycle == ChatLifeCycle.PRE_CHAT_SURVEY || StateHandler.isInActiveChat())
                    {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {

                                LPMobileLog.i("ChatService.onNetworkStateChange - new thread try to reconnect to the chat service");

                                chatConnectionHandler.reconnect();

                                ChatConnectionHandler.setChatConnectionState(1);

                                // The lifecycle is read again on the worker thread, after
                                // reconnect, since it may have moved on by then.
                                if(StateHandler.getChatLifecycle() == ChatLifeCycle.SHOW_WEB_VIEW)
                                {
                                    StateHandler.setWebViewUp(true);
                                }

                                handleTab();
                            }
                        };

                        (new Thread(r)).start();
                    }
                }

            } else {

                if(ChatConnectionHandler.getChatConnectionState() != 2)
                {
                    LPMobileLog.i("ChatService.onNetworkStateChange - close all chat network connections and listeners ");
                    chatConnectionHandler.close();

                    onNetworkDisconnect();

                    ChatConnectionHandler.setChatConnectionState(3);
                }
            }
        }
    }

    /**
     * Three cases. In the foreground, with the overlay or web view up, the views are redrawn for
     * the new state; otherwise resumeChatSession reopens the window, where beginSession skips init
     * for NETWORK_DISCONNECTED. In the background with the app alive, an open overlay activity is
     * finished and a notification is posted. If the app is destroyed, the lifecycle is reset to
     * NOT_IN_CHAT.
     */
    public void onNetworkDisconnect()
    {
        StateHandler.setChatLifecycle(ChatLifeCycle.NETWORK_DISCONNECTED) ;

        if(ApplicationLifecycleHandler.isAppForeground())
        {
            if(StateHandler.isOverlayActivityUp() || StateHandler.isWebViewUp())
            {
                if(LPMobileLog.isDebug())
                {
                    LPMobileLog.d("Handle onNetworkDisconnect popup - chat window suspended");
                }
                ChatViewManager.showViewForState();
            }
            else
            {
                if(LPMobileLog.isDebug())
                {
                    LPMobileLog.d("Handle onNetworkDisconnect popup - chat window is up");
                }
                resumeChatSession();
            }
        }
        else
        {
            if(!ApplicationLifecycleHandler.isApplicationDestroyed())
            {
                if(LPMobileLog.isDebug())
                {
                    LPMobileLog.d("Handle onNetworkDisconnect popup - Application in background, show notification)");
                }
                if(StateHandler.isOverlayActivityUp())
                {
                    ApplicationLifecycleHandler.getCurrentForeGroundActivity().finish();
                }
                createNetworkDisconnectNotification();
            }
            else //chat window is destroy
            {
                if(LPMobileLog.isDebug())
                {
                    LPMobileLog.d("Handle onNetworkDisconnect - chat window destroy - Do Nothing");
                }
                StateHandler.setChatLifecycle(ChatLifeCycle.NOT_IN_CHAT) ;
            }
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
    @Override
    public boolean equals(Object o) {
        // Compares seven fields: activity, appSettings, chatConnectionHandler, chatManager, env,
        // extras and serviceHandler. localizedStrings plays no part.
        if (this == o)
            return true;
        if (!(o instanceof ChatService))
            return false;
        final ChatService that = (ChatService) o;
        return (activity != null ? activity.equals(that.activity)
                : that.activity == null)
                && (appSettings != null ? appSettings.equals(that.appSettings)
                : that.appSettings == null)
                && (chatConnectionHandler != null ? chatConnectionHandler
                .equals(that.chatConnectionHandler) : that.chatConnectionHandler == null)
                && (chatManager != null ? chatManager.equals(that.chatManager)
                : that.chatManager == null)
                && (env != null ? env.equals(that.env) : that.env == null)
                && (extras != null ? extras.equals(that.extras) : that.extras == null)
                && (serviceHandler != null ? serviceHandler
                .equals(that.serviceHandler) : that.serviceHandler == null);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Mixes the same seven fields as equals, each null counted as 0, so equal objects hash
        // equally.
        int result = 0;

        result = 31 * result
                + (chatManager != null ? chatManager.hashCode() : 0);
        result = 31
                * result
                + (chatConnectionHandler != null ? chatConnectionHandler
                .hashCode() : 0);
        result = 31 * result + (activity != null ? activity.hashCode() : 0);
        result = 31 * result
                + (appSettings != null ? appSettings.hashCode() : 0);
        result = 31 * result + (env != null ? env.hashCode() : 0);
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        result = 31 * result
                + (serviceHandler != null ? serviceHandler.hashCode() : 0);
        return result;
    }

    public LocalizedStrings getLocalizedStrings()
    {
        return localizedStrings;
    }

    public void handleTab()
    {
        // A no-op when VisitService has no overlay handler.
        TabOverlayHandler tabOverlayHandler = VisitService.getTabOverlayHandler();

         if(tabOverlayHandler != null)
         {
             tabOverlayHandler.handleTab();
         }
    }
    
    /**
     * Acts only when a window manager exists and a chat is in progress. It then disables the
     * post-chat survey, ends the chat without an alert, and marks the end in StateHandler. The
     * delegate is told and "chatEnd" is reported only if a delegate is set. With no chat to end,
     * the callback gets true at once.
     */
    public void endChatSessionByApp(final LPMobileEndChatCallback callback)
    {
        if((getChatWindowManage() != null) && EvdeDex.chatInProgress())
        {
        	chatManager.setShowPostChat(false, null);
        	getChatWindowManage().endChatSessionNoAlert(callback);
        	StateHandler.setEndChat();
        	
        	LPMobileDelegateAPI delegate = ChatServiceFactory.getInstance().getDelegateAPI();
        	
        	if(delegate != null)
        	{
        		LPMobileLog.i("<Delegate Method> set onEndChat by the visitor");

    			delegate.onEndChat(true);              
            	ServiceHelper.reportOnEvent("chatEnd");
        	}
        	
        	// 2000 ms later, callback.handle(false) runs on the serviceHandler thread; this method
        	// does not remove the runnable.
        	serviceHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(LPMobileLog.isDebug())
					{
						LPMobileLog.d("Failed to get response from endChatSessionByApp - call the callback.onFailed");
					}
					callback.handle(false);
				}
			}, 2000);
        }
        else
        {
        	callback.handle(true);
        	
        }
    }
}
