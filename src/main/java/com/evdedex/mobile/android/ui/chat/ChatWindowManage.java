/*
 * Connects a MainChatWindow to a ChatManager in both directions. beginSession builds the window,
 * whose overridden actions pass the visitor's text, email request, logout and typing to the
 * manager, and then registers this object so the manager can call back. Those callbacks are posted
 * to the activity's UI thread and reach the window only once it exists. Session end and connection
 * failure close the activity.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.model.ChatEntry;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.chat.ChatManager;

import java.util.List;

/**
 * Joins the chat window to the chat manager: builds the window for a session and passes the
 * manager's events (agent lines, notices, typing, end, failure) to it.
 */
public class ChatWindowManage
{
    private final Activity activity;
    private final ChatManager chatManager;
    /**
     * Null until beginSession runs, so every event handler checks it and drops events that arrive
     * before the window is built.
     */
    private MainChatWindow window;
    private ScreenSharingAnimation screenSharingAnimation;
    private int socketState;

    public ChatWindowManage(Activity activity, ChatManager chatManager)
    {
        this.activity = activity;
        this.chatManager = chatManager;
    }

    /** Builds the chat window and registers for the manager's events. */
    public View beginSession()
    {
        RelativeLayout wrapper = new RelativeLayout(activity);
        // The anonymous subclass supplies the window's actions: each one forwards to the chat
        // manager, except hideChat, which finishes the hosting activity.
        window = new MainChatWindow(this, activity, activity.getApplicationContext())
        {
            @Override
            protected boolean sendText(String text)
            {
                return chatManager.sendChatMessage(text);
            }

            @Override
            protected void hideChat()
            {
                // Closing the chat screen only finishes the activity; no logout is sent on this
                // path.
                activity.finish();
            }

            @Override
            protected void sendEmailChatRequest(String email)
            {
                chatManager.sendEmailChatRequest(email);
            }

            @Override
            protected void endSession()
            {
                // The no-argument form ends the session with a null callback, so nothing is told
                // when the logout completes.
                chatManager.sendLogout(null);
            }

            @Override
            protected void endSession(LPMobileEndChatCallback callback)
            {
                chatManager.sendLogout(callback);
            }

            @Override
            protected void visitorTyping()
            {
                chatManager.sendStartTyping();
            }
        };
        // The window fills the wrapper, and the wrapper is the view returned to the caller and
        // also handed to ScreenSharingAnimation.
        wrapper.addView(window, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        screenSharingAnimation = new ScreenSharingAnimation(activity, activity, chatManager, wrapper, window, wrapper);
        // Registration comes last, so the manager cannot deliver events until the window and the
        // animation are both set.
        chatManager.registerWindowManager(this);
        return wrapper;
    }

    public List<ChatEntry> getChatHistory()
    {
        return chatManager.getChatHistory();
    }

    public String getTextInProgress()
    {
        return chatManager.getTextInProgress();
    }

    public void setTextInProgress(String text)
    {
        chatManager.setTextInProgress(text);
    }

    public ScreenSharingAnimation getScreenSharingAnimation()
    {
        return screenSharingAnimation;
    }

    public void addNewAgentLine(final ChatEntry entry)
    {
        // Manager events can come from any thread. runOnUiThread runs the task at once on the main
        // thread, or posts it there otherwise, so the window is touched only on the UI thread.
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                if (window != null)
                {
                    window.addChatEntry(entry);
                }
            }
        });
    }

    public void showAdvisory(final String message)
    {
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                if (window != null)
                {
                    window.showNotification(message);
                }
            }
        });
    }

    public void showAgentTypingStarted()
    {
        // Agent typing goes through the same notice path as advisories and shows the text "..." in
        // the window.
        showAdvisory("...");
    }

    public void onSessionEnd()
    {
        // Both the session end and a failed connection only finish the activity; no logout is sent
        // from here.
        activity.finish();
    }

    public void onChatConnectionFailed()
    {
        activity.finish();
    }

    public void endChatSessionNoAlert(LPMobileEndChatCallback callback)
    {
        chatManager.sendLogout(callback);
    }

    public void sendVisitorPhoto(Bitmap photo)
    {
        chatManager.sendChatMessage(photo);
    }

    /** The chat connection's state (ChatConnectionHandler's numbers); sending is on when connected. */
    public void setSocketState(int state)
    {
        socketState = state;
        // Only state 1 acts, and any other state leaves the send button as it was. The window is
        // checked before the task is posted, so a state set before beginSession is stored but
        // enables nothing.
        if (state == 1 && window != null)
        {
            runOnUi(new Runnable()
            {
                @Override
                public void run()
                {
                    window.enableSendButton();
                }
            });
        }
    }

    private void runOnUi(Runnable r)
    {
        activity.runOnUiThread(r);
    }
}
