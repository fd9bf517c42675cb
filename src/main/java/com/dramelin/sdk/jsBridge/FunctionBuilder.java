/*
 * Produces JavaScript statements that the caller evaluates in the chat page's web view; nothing is
 * executed here. Each builder serialises its argument object with Gson and appends a callback id.
 * The page hands that id back through the bridge so CallbackInvoker can route the answer to the
 * right callback. The methods only build strings and keep no state besides the shared Gson.
 */
package com.dramelin.sdk.jsBridge;

import com.dramelin.sdk.DramelinSDKConfig;
import com.dramelin.sdk.objects.ExpertOptions;
import com.dramelin.sdk.objects.LoginData;
import com.dramelin.sdk.objects.NotificationsTokenOptions;
import com.dramelin.sdk.objects.messages.MessagePayload;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the scripts that call the chat page's SDK object: window.DramelinSDK.name(arguments,
 * callbackId). The page answers through the bridge under that callback id.
 */
public final class FunctionBuilder {
    /**
     * One shared Gson for all builders. Gson instances are thread-safe, so the static methods may
     * run from any thread.
     */
    private static final Gson GSON = new Gson();

    private FunctionBuilder() {
    }

    private static String call(String function, Object arguments, String callbackId) {
        // Both values go through toJson, so text becomes a quoted and escaped JSON literal. For
        // example, call("getStatus", null, "ab") gives window.DramelinSDK.getStatus(null,"ab");
        return "window.DramelinSDK." + function + "(" + GSON.toJson(arguments) + "," + GSON.toJson(callbackId) + ");";
    }

    public static String buildInitializeFunction(DramelinSDKConfig config, String callbackId) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("appKey", config.getAppKey());
        // Without extra settings, only appKey is sent and the events and settings keys are absent.
        if (config.getExtraSettings() != null) {
            arguments.put("events", config.getExtraSettings().getRegisterToEvents());
            arguments.put("settings", config.getExtraSettings().getSettingsMap());
        }
        return call("initialize", arguments, callbackId);
    }

    public static String buildAppendSettingsFunction(Map<String, Object> settings, String callbackId) {
        return call("appendSettings", settings, callbackId);
    }

    public static String buildGetExpertsAreAvailableFunction(ExpertOptions options, String callbackId) {
        return call("getAreExpertsAvailable", options, callbackId);
    }

    public static String buildStatusFunction(String callbackId) {
        // Calls that take no arguments pass JavaScript null as the first parameter.
        return call("getStatus", null, callbackId);
    }

    public static String buildLogInFunction(String callbackId) {
        return call("login", null, callbackId);
    }

    /**
     * Gson serialises LoginData's field, so a token t is sent as {"token":"t"}. The overload above
     * sends null instead.
     */
    public static String buildLogInFunction(LoginData data, String callbackId) {
        return call("login", data, callbackId);
    }

    public static String buildSignOutFunction(String callbackId) {
        return call("logout", null, callbackId);
    }

    public static String buildHideFunction(String callbackId) {
        return call("hide", null, callbackId);
    }

    public static String buildTriggerSendMessageFunction(MessagePayload message, String callbackId) {
        return call("sendMessage", message, callbackId);
    }

    public static String buildSetNotificationTokenFunction(NotificationsTokenOptions options, String callbackId) {
        return call("setNotificationToken", options, callbackId);
    }

    /**
     * The control id is passed as a JSON string, not as an object.
     */
    public static String buildTriggerMessagingOverlayFunction(String controlId, String callbackId) {
        return call("triggerMessagingOverlay", controlId, callbackId);
    }
}
