package com.dramelin.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dramelin.sdk.callbacks.GetAreExpertsAvailableCallback;
import com.dramelin.sdk.callbacks.InitializeSDKCallback;
import com.dramelin.sdk.callbacks.SDKOperationCallback;
import com.dramelin.sdk.callbacks.SignInSDKCallback;
import com.dramelin.sdk.callbacks.StatusCallback;
import com.dramelin.sdk.events.OnSDKEvents;
import com.dramelin.sdk.objects.ExpertOptions;
import com.dramelin.sdk.objects.LoginData;
import com.dramelin.sdk.objects.NotificationsTokenOptions;
import com.dramelin.sdk.objects.messages.MessagePayload;

import java.util.Map;

/**
 * Public API of the SDK, got from DramelinSDKView.getSDK(). In DramelinSDKImpl every call except
 * initialize and setSDKEventsListener is refused until the page reports that it finished
 * initializing. A refused call invokes onSDKNotInitializedError on its callback, and does nothing
 * at all when the callback is null. Calling initialize again resets that state, so calls made
 * while the page reloads are refused too. Each accepted call registers its callback under a
 * generated id and runs a script in the page. The reply arrives later through the JavaScript
 * bridge, not from the call itself. The listener from setSDKEventsListener can be set at any time,
 * even before initialize.
 */
public interface DramelinSDK {

    /**
     * Initialize (loading) the SDK's web view.
     * Triggering any event or functionality before or while the SDK is being initialized is forbidden and must be avoided, including not limited to the following actions:
     * <ul>
     *     <li>Login</li>
     *     <li>Logout</li>
     *     <li>Get status</li>
     *     <li>Append settings</li>
     *     <li>Send message</li>
     *     <li>Set notification token</li>
     *     <li>Trigger messaging overlay</li>
     *     <li>Check if experts are available</li>
     * </ul>
     * @param config SDK configuration
     * @param callback after loading was triggered, or an error
     */
    void initialize(@NonNull DramelinSDKConfig config, @Nullable InitializeSDKCallback callback);

    /**
     * Trigger login.
     * Developer should pass a callback in order to get the result of the login
     * @param callback result of login operation
     */
    void login(@Nullable SignInSDKCallback callback);

    /**
     * Trigger sign out
     * @param callback result of sign out operation
     */
    void logout(@Nullable SDKOperationCallback<Void> callback);

    /**
     * Set a custom listeners of SDK events.
     * @param listeners custom listeners
     */
    void setSDKEventsListener(@Nullable OnSDKEvents listeners);

    /**
     * Check current settings of app
     * @param callback result of checkStatus operation
     */
    void getStatus(@Nullable StatusCallback callback);

    /**
     * Append custom 'settings' options.
     * @param settings options for append
     * @param callback result of append operation
     */
    void appendSettings(@NonNull Map<String, Object> settings, @Nullable SDKOperationCallback<Void> callback);

    /**
     * Send message with custom message content
     * @param data message to send
     * @param callback result of send operation
     */
    void sendMessage(@NonNull MessagePayload data, @Nullable SDKOperationCallback<Void> callback);

    /**
     * Set user notification token
     * @param options notification options
     * @param callback result of the operation
     */
    void setNotificationToken(@NonNull NotificationsTokenOptions options, @Nullable SDKOperationCallback<Void> callback);

    /**
     * This will trigger overlay rules by id
     * @param controlId overlay identifier
     * @param callback result of the operation
     */
    /** Hides the chat overlay. */
    void hide(@Nullable SDKOperationCallback<Void> callback);

    void triggerMessagingOverlay(@Nullable String controlId, @Nullable SDKOperationCallback<Void> callback);

    /**
     * Indicate if the experts are available.
     * @param options options of the current user status
     * @param callback result of the operation
     */
    void getAreExpertsAvailable(@Nullable ExpertOptions options, @Nullable GetAreExpertsAvailableCallback callback);

    /**
     * Trigger a login to the user
     * @param loginData user data to login
     * @param callback result of login operation
     */
    void login(@NonNull LoginData loginData, @Nullable SignInSDKCallback callback);
}
