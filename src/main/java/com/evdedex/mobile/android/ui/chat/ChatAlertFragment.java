/*
 * Shows a modal alert over the chat overlay activity for the current chat lifecycle state: a
 * go/cancel confirmation before opening a web, phone or email link, or a one-button notice when
 * the chat ended, failed or lost the network. onCreateDialog works out the alert type from saved
 * state or the global StateHandler lifecycle, and the link from fragment arguments or shared
 * preferences, then builds the dialog through showChatAlert. The cancel, dismiss and most button
 * handlers end in onAlertClose. It writes the lifecycle back to StateHandler and then opens the
 * web view, shows a survey, or ends the chat and finishes the host activity.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;

/**
 * ChatAlert dialog used for showing chat alert dialog for different chat status.
 */
public class ChatAlertFragment extends DialogFragment {

    /**
     * Bundle key under which the alert type is saved, so a recreated fragment rebuilds the same
     * alert.
     */
    private final String DIALOG_STATE = "dialog_state_name";

    /**
     * Alert type for this dialog; null until onCreateDialog resolves it, and read by every click
     * and close handler.
     */
    StateHandler.ChatLifeCycle chatAlertState = null;

    /**
     * Link that the alert is about, such as a "tel:" or "mailto:" URI; starts empty so the
     * shared-preferences fallback in onCreateDialog applies when no argument was given.
     */
    String param = "";

    public ChatAlertFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays null for unhandled states, in which case no dialog is built or returned.
        Dialog alertDialog = null;

        // Saved state wins over the global lifecycle, which this fragment itself changes (for
        // example to IN_CHAT while building a link alert) and which may no longer name this alert
        // after recreation.
        if (savedInstanceState != null) {
            chatAlertState = (StateHandler.ChatLifeCycle) savedInstanceState.getSerializable(DIALOG_STATE);
        }

        // An argument value takes priority and is persisted, so a later recreation without
        // arguments can still recover the link.
        if (getArguments() != null){
            param = getArguments().getString("param");
            ServicesSharedPreferences.saveChatAlertParam(getActivity(), param);
        }

        if (chatAlertState == null) {
            chatAlertState = StateHandler.getChatLifecycle();
        }

        // Covers both a missing argument and an empty one: either way the last persisted link is
        // used.
        if (TextUtils.isEmpty(param)) {
            // read param from shared preferences
            param = ServicesSharedPreferences.retrieveChatAlertParam(getActivity());
        }

        LPMobileLog.i("<ChatAlertFragment.onCreateDialog> Start alert dialog for chat state: " + chatAlertState);

        // mark the overlay activity as being up while the alert is shown
        StateHandler.setOverlayActivityUp(true);

        // Each case picks localized title, body and button strings; link alerts pass a cancel
        // label and so get go/cancel buttons, status alerts get one dismiss button.
        switch (chatAlertState) {
            case SHOW_WEB_ALERT:
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle open in browser menu alert");
                }

                String alertBody = LocalizedStringsHandler.getStringMsg("ChatAlertView.LinkAlert");

                // The link is substituted into the "%@" placeholder only when a localized body
                // exists.
                if (!ServiceHelper.isEmpty(alertBody)) {
                    String paramTrimmed = param;

                    // Long links are shortened for display only: a 30-character link shows as its
                    // first 20 characters plus "...", 23 in all, while the click handler still
                    // opens the full param.
                    if (paramTrimmed.length() > 20) {
                        paramTrimmed = paramTrimmed.substring(0, 20) + "...";
                    }

                    alertBody = alertBody.replace("%@", paramTrimmed);
                }

                alertDialog = showChatAlert("", alertBody, LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertGo"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertCancel"));
                break;
            case SHOW_PHONE_ALERT:
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle phone number link click in the chat");
                }

                String body = LocalizedStringsHandler.getStringMsg("ChatAlertView.LinkAlertPhone");

                if (!ServiceHelper.isEmpty(body)) {
                    // Assumes param begins with "tel:"; the prefix is cut off so the body shows
                    // only the number, e.g. "tel:5551234" gives "5551234".
                    body = body.replace("%@", param.substring("tel:".length()));
                }

                alertDialog = showChatAlert("", body, LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertGoPhone"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertCancelPhone"));
                break;
            case SHOW_EMAIL_ALERT:
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle phone number link click in the chat");
                }

                String bodyEmail = LocalizedStringsHandler.getStringMsg("ChatAlertView.LinkAlertEmail");

                if (!ServiceHelper.isEmpty(bodyEmail)) {
                    // Same pattern as the phone alert: the "mailto:" prefix is removed so only the
                    // address appears in the body.
                    bodyEmail = bodyEmail.replace("%@", param.substring("mailto:".length()));
                }

                alertDialog = showChatAlert("", bodyEmail, LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertGo"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.AlertCancel"));
                break;
            case CHAT_END_ALERT:
            // Both states share one "session ended" notice, but onAlertClose treats only
            // CHAT_END_ALERT specially (survey or ending the service).
            case CHAT_ENDED:
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle agent end chat when chat on the background");
                }
                alertDialog = showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.SessionEndedAlertTitleStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.SessionEndedAlertBodyStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
                break;
            case SHOW_CHAT_FAILED_ALERT:
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle chat connection failed when chat on the background");
                }
                alertDialog = showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatErrorAlertTitleStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatStartFailedAlertBodyStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
                break;

            case NETWORK_DISCONNECTED:
                if (LPMobileLog.isDebug()) {
                    LPMobileLog.d("<START CHAT ALERT DIALOG> Handle network disconnection when chat on the background");
                }
                alertDialog = showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.NetworkDisconnectAlertTitleStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.NetworkDisconnectAlertBodyStr"),
                        LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
                break;

            default:
                LPMobileLog.i("<START CHAT ALERT DIALOG> Failed to handle chat status in the chat main activity - status: " + chatAlertState);
                // run the regular close flow
                onAlertClose();
                // do not show a dialog for an unhandled state
                super.setShowsDialog(false);
                break;
        }

        if (alertDialog != null) {
            // Routes dismissal to the shared close logic as well as the button handlers.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    onAlertClose();
                }
            });

        }

        return alertDialog;
    }

    /**
     * Show the chat alert with the title, body and a single button.
     * 
     * @param title
     *            Chat alert title
     * @param body
     *            Chat alert
     * @param buttonText
     *            Button text
     */
    private Dialog showChatAlert(final String title, final String body, final String buttonText) {
        // A null cancel label selects the single-button form in the four-argument overload.
        return showChatAlert(title, body, buttonText, null);
    }

    /**
     * Builds the dialog; an empty cancel label gives one neutral button that just closes,
     * otherwise positive and negative buttons for a link.
     */
    private Dialog showChatAlert(final String title, final String body, final String buttonText, final String cancelButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(body);

        if (ServiceHelper.isEmpty(cancelButtonText)) {
            builder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onAlertClose();
                }
            });
        } else {
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    Intent intent;
                    // The intent action follows the link's scheme: ACTION_DIAL opens the dialer
                    // with the number filled in, ACTION_VIEW handles mail and web links.
                    if (param.startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                    } else if (param.startsWith("tel:")) {
                        intent = new Intent(Intent.ACTION_DIAL);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("www.google.com"));
                    }

                    // Whatever URI the constructor got is replaced here, so the intent always
                    // carries the full, untrimmed param.
                    intent.setData(Uri.parse(param));
                    getActivity().startActivity(intent);

                    // After handing the link to another app, the overlay is closed directly and
                    // the chat returns to IN_CHAT, without going through onAlertClose.
                    StateHandler.setOverlayActivityUp(false);
                    getActivity().finish();
                    StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
                }
            });
            builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // for the web alert move on to the web view state
                    if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_WEB_ALERT) {
                        StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
                    }
                    onAlertClose();
                }
            });

            // This runs while the dialog is being built, not on a click, so phone and email alerts
            // put the lifecycle back to IN_CHAT as soon as they are created.
            if (chatAlertState != StateHandler.ChatLifeCycle.SHOW_WEB_ALERT){
                // link alerts other than the web alert return the chat to the in-chat state
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
            }
        }

        // Back press or touching outside counts as a cancel: the chat goes back to IN_CHAT before
        // the shared close logic runs.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.IN_CHAT);
                onAlertClose();
            }
        });

        return builder.create();
    }

    /**
     * This method handles the closing of the chat alert dialog.<br>
     * Depends on the type of alert (based on the chat alert state)<br>
     * it will perform action accordingly.<br>
     */
    final void onAlertClose() {
        LPMobileLog.i("<ChatAlertFragment.onAlertClose> dismiss the alert for type: " + chatAlertState);

        // Fetched before the branching because the end-alert and failed-alert paths both need it.
        ChatManager chatManager = ChatServiceFactory.getInstance().getChatService(null).getChatManager();

        /*
         * Decide what to do when dismissing the alert dialog
         * if for web alert we only want to show web view
         * in other states we want to kill the overlay activity
         */
        if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_WEB_ALERT) {
            // The web alert path only sets the lifecycle and leaves the host activity open.
            StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_WEB_VIEW);
        } else {
            if (chatAlertState == StateHandler.ChatLifeCycle.CHAT_END_ALERT) {
                // if survey configured
                if (chatManager.isShowPostChat() && chatManager.getSurvey() != null && chatManager.getChatHistory().size() > 0) {
                    // if logs is in debug mode
                    if (LPMobileLog.isDebug()) {
                        LPMobileLog.d("<ChatAlertFragment.onAlertClose> show post chat survey after dismiss the alert type: " + chatAlertState);
                    }
                    // show the survey
                    chatManager.showPostChatSurveyView(null);
                    return;
                } else {
                    // if logs is in debug mode
                    if (LPMobileLog.isDebug()) {
                        LPMobileLog.d("<ChatAlertFragment.onAlertClose> End the chat service after dismiss the alert type: " + chatAlertState);
                    }
                    // otherwise ending the chat service
                    chatManager.endChatService();
                }
            } else if (chatAlertState == StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT) {
                // A failed chat is ended with CHAT_FAILED passed as its lifecycle, unlike the
                // plain endChatService call used when no survey is shown.
                chatManager.endChatService(StateHandler.ChatLifeCycle.CHAT_FAILED);
            } else if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_SUSPENDED) {
                LPMobileLog.i("Ending chat and visit in suspended state - hide tab and make sure the visit is still alive");
            }

            // the overlay activity is closed from here on
            // if logs is in debug mode
            if (LPMobileLog.isDebug()) {
                LPMobileLog.d("<ChatAlertFragment.onAlertClose> kill the activity after dismiss the alert type: " + chatAlertState);
            }

            // Clears the flags before finishing, so the chat activity is not started again
            // automatically and the overlay is no longer marked as up.
            StateHandler.setAutoRestartChatActivity(false);
            StateHandler.setOverlayActivityUp(false);

            // closing this activity
            getActivity().finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ChatAlertFragment.onCancel> Cancel alert dialog for chat state: " + chatAlertState);
        }

        onAlertClose();
    }

    @Override
    public void onDestroyView() {
        if (LPMobileLog.isDebug()) {
            LPMobileLog.d("<ChatAlertFragment.onDestroyView> Destroy alert dialog for chat state: " + chatAlertState);
        }

        // For a retained fragment, clearing the dismiss message stops the teardown of the view
        // from firing the dismiss listener, and with it onAlertClose.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the alert type so onCreateDialog can restore it before it falls back to the global
        // lifecycle.
        outState.putSerializable(DIALOG_STATE, chatAlertState);
    }
}
