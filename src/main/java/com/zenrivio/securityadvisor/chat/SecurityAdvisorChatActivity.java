/*
 * Hosts a third-party chat SDK view and takes a user from token fetch to signed-in chat with push
 * registration. launchChat records an attempt and starts the activity. onCreate builds the
 * toolbar, binds the views, requests a token through the base class and attaches the SDK event
 * listener. When onTokenFetched delivers the token, it is held in pendingToken while the SDK
 * initializes with an app key and URL from ConfigManager. Initialization success signs in with
 * that token, and login success registers an FCM token with the SDK, either the stored one or a
 * freshly fetched one. SDK events feed analytics and update the chat-session and pending-message
 * flags in VerizonSettings.
 */
package com.zenrivio.securityadvisor.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.securityadvisor.R;
import com.zenrivio.securityadvisor.SecurityAdvisorBaseActivity;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.view.VZWTextView;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.dramelin.sdk.DramelinSDKView;
import com.dramelin.sdk.DramelinSDK;
import com.dramelin.sdk.DramelinSDKConfig;
import com.dramelin.sdk.callbacks.InitializeSDKCallback;
import com.dramelin.sdk.callbacks.SDKOperationCallback;
import com.dramelin.sdk.callbacks.SignInSDKCallback;
import com.dramelin.sdk.events.EventType;
import com.dramelin.sdk.events.LoggedInEvent;
import com.dramelin.sdk.events.LoggedOutEvent;
import com.dramelin.sdk.events.LoginFailedEvent;
import com.dramelin.sdk.events.MessageReceivedEvent;
import com.dramelin.sdk.events.MessageSentEvent;
import com.dramelin.sdk.events.OnSDKEvents;
import com.dramelin.sdk.events.SendMessageFailedEvent;
import com.dramelin.sdk.events.SessionChangedEvent;
import com.dramelin.sdk.events.TimelineItemSkippedEvent;
import com.dramelin.sdk.events.TokenIsAboutToExpireEvent;
import com.dramelin.sdk.objects.LoginData;
import com.dramelin.sdk.objects.NotificationsTokenOptions;

import java.util.Map;

public class SecurityAdvisorChatActivity extends SecurityAdvisorBaseActivity {

    private static final String logTag = SecurityAdvisorChatActivity.class.getSimpleName();
    /**
     * Holds the token that onTokenFetched hands over until initialization succeeds, when signIn
     * uses it. It stays null before any token arrives.
     */
    private String pendingToken = null;
    private DramelinSDKView sdkView;
    private TextView errorView;


    /**
     * Records an attempt event tagged with the trigger, then starts the activity.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and the trigger travels as an
     * extra whose key is a string resource.
     */
    public static void launchChat(Context context, final String trigger) {
        AnalyticsEvents.trackEvent(context, VZGAEvent.SECURITY_ADVISOR_CHAT_ATTEMPTED, trigger, null, logTag);
        Intent intent = IntentFactory.create(context, SecurityAdvisorChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(context.getString(R.string.security_advisor_chat_trigger), trigger);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupToolbar();
        bindViews();
        // bindViews must run before this and before subscribeSdkEvents, because the token
        // callbacks touch errorView and the subscription reads sdkView.
        requestToken();
        subscribeSdkEvents();
        AnalyticsEvents.trackScreen(SecurityAdvisorChatActivity.this, getString(R.string.security_advisor), null, true, true);
    }

    private void bindViews() {
        sdkView = findViewById(R.id.dramelinSdkView);
        errorView = findViewById(R.id.tvError);
    }

    @Override
    public void onTokenFetched(String token) {
        // The token is stored before initSdk starts. Sign-in waits for the initialize success
        // callback, which reads pendingToken.
        this.pendingToken = token;
        initSdk();
        hideError();
    }

    @Override
    public void onTokenFetchFailed() {
        // Without a token the SDK is never initialized, so the error view is shown in place of the
        // chat.
        Logger.debug(logTag, "Chat: Token fetch failed");
        hideProgress();
        showError();
    }

    private void showError() {
        // Visibility is written only when it differs, so repeated calls do nothing.
        if (errorView.getVisibility() != View.VISIBLE) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        if (errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        VZWTextView titleTv = findViewById(R.id.customToolbarTitle);
        ImageView backBt = findViewById(R.id.customToolbarBack);

        setSupportActionBar(toolbar);
        titleTv.setText(R.string.security_advisor);
        // The custom back arrow goes through onBackPressed, so it also hides the SDK chat.
        backBt.setOnClickListener(v -> onBackClicked(v));
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private DramelinSDK getSdk() {
        // Every SDK call goes through this accessor, so sdkView must already be bound by
        // bindViews.
        return sdkView.getSDK();
    }

    private void initSdk() {
        String appKey = getAppKey();
        String sdkInitUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.SECURITY_ADVISOR_CHAT_SDK_INIT_URL);

        Logger.debug(logTag, "Calling initialize()");
        // The nine event types listed correspond one to one to the handlers that
        // subscribeSdkEvents sets on the SDK.
        getSdk().initialize(
                new DramelinSDKConfig(appKey, sdkInitUrl, new DramelinSDKConfig.InitializationSettings(
                        new EventType[]{
                                EventType.LOGGED_IN,
                                EventType.LOGIN_FAILED,
                                EventType.LOGGED_OUT,
                                EventType.MESSAGE_RECEIVED,
                                EventType.SEND_MESSAGE_FAILED,
                                EventType.MESSAGE_SENT,
                                EventType.SESSION_CHANGED,
                                EventType.TIMELINE_ITEM_SKIPPED,
                                EventType.TOKEN_IS_ABOUT_TO_EXPIRE,
                        }
                )),
                new InitializeSDKCallback() {
                    @Override
                    public void onSuccess(Void result) {
                        Logger.debug(logTag, "Success initialize");
                        // The success callback moves to the UI thread before sign-in starts.
                        runOnUiThread(() -> {
                            signInWithPendingToken();
                        });
                    }

                    private void signInWithPendingToken() {
                        signIn(pendingToken);
                    }

                    @Override
                    public void onError(Map<String, Object> details) {
                        Logger.debug(logTag, "Initializing SDK has failed");
                        // An initialization failure only hides progress. No error view is shown
                        // and no sign-in follows.
                        hideProgress();
                    }

                    @Override
                    public void onLoadSDKError() {
                        Logger.debug(logTag, "Loading SDK has failed !!!");
                        hideProgress();

                    }
                }
        );
    }

    private String getAppKey() {
        return ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.SECURITY_ADVISOR_APP_KEY);
    }

    @Override
    public void onBackPressed() {
        // Activity.runOnUiThread runs the action at once when already on the UI thread, so the SDK
        // hide request is issued before the activity starts finishing.
        runOnUiThread(() -> {
            hideSdkChat();
        });

        super.onBackPressed();
    }

    /**
     * Error and progress are both cleared before the login call, so a failed login leaves neither
     * one on screen.
     */
    private void signIn(final String token) {
        hideError();
        hideProgress();

        Logger.debug(logTag, "Calling signIn()");
        getSdk().login(new LoginData(token), new SignInSDKCallback() {

            @Override
            public void onSuccess(Void result) {
                Logger.debug(logTag, "Success signIn");
                hideError();

                // Notify SDK with FCM token on succeeded signIn
                final String fcmRegistrationToken = SettingsStore.getInstance(getApplicationContext()).getFcmToken();

                // Notification registration starts only after a successful login.
                handleFcmToken(fcmRegistrationToken);
            }

            @Override
            public void onError(Map<String, Object> details) {
                Logger.debug(logTag, "SignIn failed !!!!");
                hideProgress();
                // Both login failure paths, and an SDK that is not initialized, record the same
                // login-failed analytics event.
                AnalyticsEvents.trackEvent(SecurityAdvisorChatActivity.this, VZGAEvent.SECURITY_ADVISOR_LOGIN_FAILED, null, null, logTag);
            }

            @Override
            public void onSDKNotInitializedError() {
                Logger.debug(logTag, "SDK NOT INITIALIZED");
                hideProgress();
                AnalyticsEvents.trackEvent(SecurityAdvisorChatActivity.this, VZGAEvent.SECURITY_ADVISOR_LOGIN_FAILED, null, null, logTag);
            }
        });
    }

    private void handleFcmToken(String fcmRegistrationToken) {
        // TextUtils.isEmpty covers both null and "". Either one triggers a Firebase fetch, whose
        // result is saved and then registered.
        if (TextUtils.isEmpty(fcmRegistrationToken)) {
            Logger.debug(logTag, "FCM token is empty get new token");
            //Create new FCM token
            fetchFcmToken();
        } else {
            Logger.debug(logTag, "FCM token is available in preference");

            // A stored token is registered on the UI thread without contacting Firebase.
            runOnUiThread(() -> forwardFcmToken(fcmRegistrationToken));
        }
    }

    private void forwardFcmToken(String fcmRegistrationToken) {
        registerNotificationToken(fcmRegistrationToken);
    }

    private void hideSdkChat() {
        getSdk().hide(
                new SDKOperationCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.debug(logTag, "Hide completed !!!");
                        // A successful hide clears the pending-message flag that onMessageReceived
                        // sets. A failed hide leaves the flag set.
                        VerizonSettings.getInstance(getApplicationContext()).setChatMessagePending(false);
                    }

                    @Override
                    public void onError(Map<String, Object> map) {
                        Logger.debug(logTag, "hide failed !!!!");
                    }

                    @Override
                    public void onSDKNotInitializedError() {
                        Logger.debug(logTag, "SDK NOT INITIALIZED");
                    }
                }
        );
    }


    private void subscribeSdkEvents() {
        OnSDKEvents eventsListener = new OnSDKEvents() {
            @Override
            public void onLoggedIn(LoggedInEvent loggedInEvent) {
                Logger.debug(logTag, "onLoggedIn event : " + loggedInEvent.getUserId());
                AnalyticsEvents.trackEvent(SecurityAdvisorChatActivity.this, VZGAEvent.SECURITY_ADVISOR_LOGGED_IN, null, null, logTag);
                hideError();
            }

            @Override
            public void onLoggedOut(LoggedOutEvent e) {
                Logger.debug(logTag, "onLoggedOut event");
            }

            @Override
            public void onLoginFailed(LoginFailedEvent loginFailedEvent) {
                Logger.debug(logTag, "onLoginFailed event : " + loginFailedEvent.getError());
                AnalyticsEvents.trackEvent(SecurityAdvisorChatActivity.this, VZGAEvent.SECURITY_ADVISOR_LOGIN_FAILED, null, null, logTag);
            }

            @Override
            public void onMessageReceived(MessageReceivedEvent messageReceivedEvent) {
                Logger.debug(logTag, "onMessageReceived event : " + messageReceivedEvent.getMessage());
                // Marks a message as pending and posts a notification through
                // ChatNotificationHelper. hideSdkChat later clears the flag.
                VerizonSettings.getInstance(getApplicationContext()).setChatMessagePending(true);
                new ChatNotificationHelper(SecurityAdvisorChatActivity.this).notifyNewMessage();
            }

            @Override
            public void onMessageSent(MessageSentEvent messageSentEvent) {
                Logger.debug(logTag, "onMessageSent event : " + messageSentEvent.getMessage() + ":" + messageSentEvent.getMessageId());
                AnalyticsEvents.trackEvent(SecurityAdvisorChatActivity.this, VZGAEvent.SECURITY_ADVISOR_MESSAGE_SENT, null, null, logTag);
            }

            @Override
            public void onSendMessageFailed(SendMessageFailedEvent sendMessageFailedEvent) {
                Logger.debug(logTag, "onSendMessageFailed event : " + sendMessageFailedEvent.getError());
            }

            @Override
            public void onSessionChanged(SessionChangedEvent sessionChangedEvent) {
                Logger.debug(logTag, "onSessionChanged event : " + sessionChangedEvent.getStatus());

                int sessionCode;
                // Maps the status text to a code: "created" is 0, "assigned" is 1, "resolved" is
                // 2, "cancelled" is 3 and anything else is -1. For example, "assigned" gives 1,
                // and the next switch then marks the session active.
                switch (sessionChangedEvent.getStatus()) {
                    case "created":
                        sessionCode = 0;
                        break;
                    case "assigned":
                        sessionCode = 1;
                        break;
                    case "resolved":
                        sessionCode = 2;
                        break;
                    case "cancelled":
                        sessionCode = 3;
                        break;
                    default:
                        sessionCode = -1;
                }

                // updates chat status.
                switch (sessionCode) {
                    case 0:
                    case 1:
                        VerizonSettings.getInstance(getApplicationContext()).setChatSessionActive(true);
                        break;
                    case 2:
                    case 3:
                        VerizonSettings.getInstance(getApplicationContext()).setChatSessionActive(false);
                        break;
                }
            }

            @Override
            public void onTimelineItemSkipped(TimelineItemSkippedEvent timeLineItemSkippedEvent) {
                Logger.debug(logTag, "onTimeLineItemSkipped event :" + timeLineItemSkippedEvent.getItemId());
            }

            @Override
            public void onTokenIsAboutToExpire(TokenIsAboutToExpireEvent tokenIsAboutToExpireEvent) {
                Logger.debug(logTag, "onTokenIsAboutToExpire event : " + tokenIsAboutToExpireEvent.toString());
            }
        };

        getSdk().setSDKEventsListener(eventsListener);
    }

    private void registerNotificationToken(String fcmRegistrationToken) {
        // Registers the FCM token together with this app's package name from getAppPackageName. If
        // that lookup fails, the name sent is an empty string.
        getSdk().setNotificationToken(new NotificationsTokenOptions(fcmRegistrationToken, getAppPackageName(getApplicationContext())), new SDKOperationCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.debug(logTag, "completed registerNotificationToken");
            }

            @Override
            public void onError(Map<String, Object> details) {
                Logger.debug(logTag, "registerNotificationToken failed !!!" + details);
                // A failed notification registration is recorded under the same login-failed
                // analytics event as the sign-in failures.
                AnalyticsEvents.trackEvent(SecurityAdvisorChatActivity.this, VZGAEvent.SECURITY_ADVISOR_LOGIN_FAILED, null, null, logTag);
            }

            @Override
            public void onSDKNotInitializedError() {
                Logger.debug(logTag, "SDK NOT INITIALIZED");
            }
        });
    }

    /**
     * Fetch updated FCM token
     */
    private void fetchFcmToken() {
        // Only a success listener is attached, so a failed Firebase fetch leads to no registration
        // and no log entry.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
            onFcmTokenFetched(result);
        });
    }


    private void onFcmTokenFetched(InstanceIdResult instanceIdResult) {
        final String fcmRegistrationToken = instanceIdResult.getToken();

        // Save it to preference
        VerizonSettings.getInstance(getApplicationContext()).setFcmToken(fcmRegistrationToken);

        Logger.debug(logTag, "Fetching new FCM registration token");
        // Registration with the SDK is posted to the UI thread, as with the stored-token path.
        runOnUiThread(() -> onFcmTokenRefreshed(fcmRegistrationToken));
    }

    private void onFcmTokenRefreshed(String fcmRegistrationToken) {
        registerNotificationToken(fcmRegistrationToken);
    }

    /**
     * Looks up this application's own PackageInfo and returns its packageName. If getPackageInfo
     * throws NameNotFoundException, the error is logged and an empty string is returned.
     */
    private static String getAppPackageName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Logger.debug(logTag, "getPackageName()" + pInfo);

            return pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.error(logTag, "getPackageName()" + e);
        }

        return "";
    }
}
