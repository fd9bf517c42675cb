/*
 * Keeps the whole SDK's state in static fields shared by every caller. These are the chat
 * lifecycle, its state before a network drop, the visit lifecycle, the chat tab's setting and
 * state, flags for the open screens and surveys, the active-chat flag and the unread agent message
 * count. Only the chat lifecycle calls are synchronized; the other getters and setters are
 * unsynchronized. EvdeDex.chatInProgress combines the active-chat flag with three lifecycle states
 * to tell whether a chat is running.
 */
package com.evdedex.mobile.android.service;

/**
 * The chat SDK's state: where the visit and the chat are, the chat tab's setting and state, and
 * the screens it has up.
 */
public final class StateHandler
{
    public enum ChatLifeCycle
    {
        /**
         * The chat screen's states, including the alerts, surveys and menus it can show;
         * NETWORK_DISCONNECTED gets special handling in setChatLifecycle.
         */
        NOT_IN_CHAT, LOADING_SCREEN, TAB_CLICK, PRE_CHAT_SURVEY, WAITING_AGENT_ACCEPT, CHAT_CONNECTION_ESTABLISH, IN_CHAT,
        NETWORK_DISCONNECTED, CHAT_END_ALERT, CHAT_ENDED, CHAT_FAILED, SHOW_CHAT_FAILED_ALERT, POST_CHAT_SURVEY,
        OFFLINE_SURVEY, SHOW_EMAIL_ALERT, SHOW_PHONE_ALERT, SHOW_PHOTO_ALERT, SHOW_PLUS_MENU, SHOW_WEB_ALERT,
        SHOW_WEB_VIEW
    }

    public enum VisitLifeCycle
    {
        VISIT_INIT, VISIT_LAUNCHED, VISIT_SUSPENDED
    }

    public enum TabSetting
    {
        /**
         * Settings for when the chat tab shows; the default is IN_SESSION.
         */
        ALWAYS, IN_SESSION, NEVER
    }

    public enum TabState
    {
        ON, OFF, ANIMATING_ON, ANIMATING_OFF
    }

    /** The funnel states of a visit, in the order a visit goes through them. */
    public enum Funnels
    {
        /**
         * getFunnelState returns the ordinal, so reordering or inserting constants changes the
         * numbers: VISITTED is 0, HOT_LEAD is 2 and AGENT_MSG is 5.
         */
        VISITTED, INVITED, HOT_LEAD, CHAT_STARTED, VISITOR_MSG, AGENT_MSG;

        public int getFunnelState()
        {
            return ordinal();
        }
    }

    private static ChatLifeCycle chatLifecycle = ChatLifeCycle.NOT_IN_CHAT;
    /**
     * Holds the state to return to after a reconnection; only setChatLifecycle writes it.
     */
    private static ChatLifeCycle chatLifecycleBeforeDisconnect = ChatLifeCycle.NOT_IN_CHAT;
    private static VisitLifeCycle visitLifeCycle = VisitLifeCycle.VISIT_INIT;
    private static TabSetting tabSetting = TabSetting.IN_SESSION;
    private static TabState tabState = TabState.OFF;
    private static boolean overlayActivityUp;
    private static boolean webViewUp;
    /**
     * These flags all start false and are changed only through their setters; surveyDisable has no
     * setter here.
     */
    private static boolean autoRestartChatActivity;
    private static boolean cancelChatDisabled;
    private static boolean surveySubmitted;
    private static boolean surveyDisable;
    private static boolean moveToHelperApp;
    private static boolean chatDisabledByAPI;
    /**
     * Kept apart from chatLifecycle: setInChat and setEndChat change only this flag and do not
     * change the lifecycle.
     */
    private static boolean inActiveChat;
    private static int agentUnreadMsgCounter;

    private StateHandler()
    {
    }

    public static synchronized ChatLifeCycle getChatLifecycle()
    {
        return chatLifecycle;
    }

    /** Keeps the state before a network disconnection, to go back to it on reconnection. */
    public static synchronized void setChatLifecycle(ChatLifeCycle state)
    {
        // Saves the state only on the change into NETWORK_DISCONNECTED. After IN_CHAT, two
        // disconnect calls in a row still leave IN_CHAT saved, not NETWORK_DISCONNECTED.
        if (state == ChatLifeCycle.NETWORK_DISCONNECTED && chatLifecycle != ChatLifeCycle.NETWORK_DISCONNECTED)
        {
            chatLifecycleBeforeDisconnect = chatLifecycle;
        }
        // Every state is stored, with no check on which change is allowed.
        chatLifecycle = state;
    }

    public static synchronized ChatLifeCycle getChatLifecycleBeforeDisconnect()
    {
        return chatLifecycleBeforeDisconnect;
    }

    public static VisitLifeCycle getVisitLifeCycle()
    {
        return visitLifeCycle;
    }

    public static void setVisitLifeCycle(VisitLifeCycle state)
    {
        visitLifeCycle = state;
    }

    public static TabSetting getTabSetting()
    {
        return tabSetting;
    }

    public static void setTabSetting(TabSetting setting)
    {
        tabSetting = setting;
    }

    public static TabState getTabState()
    {
        return tabState;
    }

    public static void setTabState(TabState state)
    {
        tabState = state;
    }

    /** A tap on the chat tab: the chat opens from the tab. */
    public static synchronized void onTabClickedState()
    {
        // Ignored while a chat is active, so a tap on the tab cannot move a running chat back to
        // TAB_CLICK.
        if (!inActiveChat)
        {
            // Writes the field directly, so the saved pre-disconnect state is not touched.
            chatLifecycle = ChatLifeCycle.TAB_CLICK;
        }
    }

    public static boolean isOverlayActivityUp()
    {
        return overlayActivityUp;
    }

    public static void setOverlayActivityUp(boolean up)
    {
        overlayActivityUp = up;
    }

    public static boolean isWebViewUp()
    {
        return webViewUp;
    }

    public static void setWebViewUp(boolean up)
    {
        webViewUp = up;
    }

    public static boolean getAutoRestartChatActivity()
    {
        return autoRestartChatActivity;
    }

    public static void setAutoRestartChatActivity(boolean restart)
    {
        autoRestartChatActivity = restart;
    }

    public static boolean isCancelChatDisabled()
    {
        return cancelChatDisabled;
    }

    public static void setCancelChatDisabled(boolean disabled)
    {
        cancelChatDisabled = disabled;
    }

    public static boolean isSurveySubmitted()
    {
        return surveySubmitted;
    }

    public static void setSurveySubmitted(boolean submitted)
    {
        surveySubmitted = submitted;
    }

    public static boolean isSurveyDisable()
    {
        return surveyDisable;
    }

    public static boolean isMoveToHelperApp()
    {
        return moveToHelperApp;
    }

    public static void setMoveToHelperApp(boolean move)
    {
        moveToHelperApp = move;
    }

    public static boolean isChatDisabledByAPI()
    {
        return chatDisabledByAPI;
    }

    public static void setChatDisabledByAPI(boolean disabled)
    {
        chatDisabledByAPI = disabled;
    }

    public static boolean isInActiveChat()
    {
        return inActiveChat;
    }

    public static void setInChat()
    {
        inActiveChat = true;
    }

    public static void setEndChat()
    {
        inActiveChat = false;
    }

    public static int getAgentUnreadMsgCounter()
    {
        return agentUnreadMsgCounter;
    }

    /**
     * Sets the count back to zero.
     */
    public static void resetAgentMsgCounter()
    {
        agentUnreadMsgCounter = 0;
    }
}
