/*
 * Writes and reads the result part of agent messages. addResultToMessage stores a ResultType name,
 * an optional AdditionalData JSON string and an optional serialized ExceptionCause.
 * parseResultException reads those same keys back, returning null for success and an
 * AppSDKException for anything else. Malformed input on the read side becomes a PROTOCOL_ERROR
 * exception rather than being thrown.
 */
package com.dorrotro.android.client.fidoagentapi;

import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FidoAgentApiMessage {
    public static final String DEVICE_ID = "deviceId";
    public static final String EXTRA_SDK_PARAMS = "fidoagentsdkparams";
    public static final String INFO_LIST = "infoList";
    public static final String PROFILE_DATA = "profileData";
    public static final String SESSION_DATA = "sessionData";
    public static final String VERSION_INFO = "versionInfo";
    private static final String TAG = FidoAgentApiMessage.class.getSimpleName();

    /**
     * A null message, a missing ResultType, or a name that ResultType.valueOf rejects
     * (IllegalArgumentException, caught as RuntimeException) each give PROTOCOL_ERROR. For
     * example, {"ResultType":"FAILURE"} with no other keys gives an AppSDKException of FAILURE
     * with a null cause.
     */
    static AppSDKException parseResultException(JSONObject json) {
        if (json == null) {
            return new AppSDKException(ResultType.PROTOCOL_ERROR, "null message json");
        }
        boolean b= json.has("ResultType");
        if (!b) {
            return new AppSDKException(ResultType.PROTOCOL_ERROR, "json message missing ResultType");
        }
        ResultType rt;
        try
        {
            rt = ResultType.valueOf(json.getString("ResultType"));
        } catch (JSONException | RuntimeException jse) {
            return new AppSDKException(ResultType.PROTOCOL_ERROR, "malformed ResultType", jse);
        }
        if (rt.equals(ResultType.SUCCESS)) {
            return null;
        } else {
            AppSDKRemoteException cause = null;
            try {
                // A cause that can't be read replaces the whole result with PROTOCOL_ERROR, and
                // the received ResultType is lost.
                if (json.has("ExceptionCause")) {
                    cause = RemoteExceptionParser.parseException(json.getString("ExceptionCause"));
                }
            } catch (JSONException e) {
                Logger.w(TAG, "malformed exception cause ", e);
                return new AppSDKException(ResultType.PROTOCOL_ERROR, "malformed exception data");
            }
            AppSDKException nonSuccessAppSdkexception = new AppSDKException(rt, cause);
            // AdditionalData must be a string holding a JSON object. Gson syntax errors, or a
            // non-object value rejected by getAsJsonObject, are RuntimeExceptions and turn the
            // result into PROTOCOL_ERROR.
            if (json.has("AdditionalData")) {
                try {
                    String additionalDataStr = json.getString("AdditionalData");
                    JsonParser parser = new JsonParser();
                    nonSuccessAppSdkexception.setAdditionalData(parser.parse(additionalDataStr).getAsJsonObject());
                } catch (RuntimeException | JSONException jsee) {
                    Logger.w(TAG, "Unexpected additional data property", jsee);
                    return new AppSDKException(ResultType.PROTOCOL_ERROR, "malformed additional data");
                }
            }
            return nonSuccessAppSdkexception;
        }
    }

    /**
     * A null result writes only ResultType SUCCESS. A JSONException is logged and not thrown, so
     * the message may be left partly filled.
     */
    public static void addResultToMessage(JSONObject json, AppSDKException result) {
        try {
            json.put("ResultType", (result == null ? ResultType.SUCCESS : result.getResultType()).toString());
            if (result != null) {
                if (result.getAdditionalData() != null) {
                    json.put("AdditionalData", result.getAdditionalData().toString());
                }
                if (result.getCause() != null) {
                    json.put("ExceptionCause", RemoteExceptionParser.serializeException(result.getCause()));
                }
            }
        } catch (JSONException jsee) {
            Logger.e(TAG, "unexpected error adding json result", jsee);
        }
    }

    /**
     * A null versionInfo leaves the message unchanged. Otherwise a nested object holding
     * sdkImplementation is stored under versionInfo, and getVersionInfo later reads it back as
     * text.
     */
    public static void addVersionInfoToMessage(JSONObject json, VersionInfo versionInfo) {
        if (versionInfo == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("sdkImplementation", versionInfo.sdkImplementation.toString());
            json.put(VERSION_INFO, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
