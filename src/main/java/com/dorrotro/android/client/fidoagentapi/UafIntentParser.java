/*
 * Turns the response Intent returned by a UAF client into a FidoOut. parseUafResponseIntent checks
 * the Intent, its extras and the mandatory keys, then reads the intent type and copies either
 * discovery data or the Gson-parsed UAF message into the result. Any structural problem ends
 * parsing early with a PROTOCOL_ERROR exception. Otherwise extractException maps the errorCode
 * extra to a result type and, for a non-success code, builds an exception from the errorCause and
 * errorAdditionalData extras. serializeUafMessage is the Gson counterpart of the message parsing.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class UafIntentParser {
    private static final String TAG = "UafIntentParser";

    /*fields that MUST be present in the response Intent's data*/
    private static final String[] MANDATORY_FIELDS = new String[]{
            "componentName",
            "errorCode",
            "UAFIntentType"
    };

    /**
     * convert uaf message from json gson string to object
     *
     * @param j JSON string
     * @return gson parsed UAFMessage
     */
    private static UAFMessage parseUafMessage(String j) {
        Gson gson = new Gson();
        // Malformed JSON surfaces as a JsonParseException, which the caller catches, and a null
        // input yields null, which the caller's null check covers.
        UAFMessage msg = gson.fromJson(j, UAFMessage.class);
        return msg;
    }

    private static AppSDKException extractException(Bundle b) {
        // The code is read as a short and mapped through Outcome to a ResultType, so a success
        // code gives a null exception and the response carries no error.
        ResultType resultType = ResultType.fromOutcome(Outcome.fromUafErrorCode(b.getShort("errorCode")));
        if (resultType.equals(ResultType.SUCCESS)) {
            return null;
        }

        AppSDKRemoteException remoteException;
        try {
            String remoteExceptionJSON = b.getString("errorCause");
            // If errorCause cannot be parsed, the whole error is replaced by a generic
            // PROTOCOL_ERROR and the result type decoded above is dropped.
            remoteException = RemoteExceptionParser.parseException(remoteExceptionJSON);
        } catch (IllegalArgumentException iae) {
            Logger.w(TAG, "malformed exception cause ", iae);
            return new AppSDKException(ResultType.PROTOCOL_ERROR, "malformed exception data");
        }

        AppSDKException appSDKException = new AppSDKException(resultType, remoteException);

        JsonParser parser = new JsonParser();
        String jsonString = b.getString("errorAdditionalData");
        // Additional data is optional, so an absent or empty string leaves the exception without
        // it.
        if ((jsonString != null) && (!jsonString.isEmpty())) {
            try {
                // getAsJsonObject throws IllegalStateException for valid JSON that is not an
                // object, such as "[1]", which is why both exception types are caught.
                JsonObject additionalData = parser.parse(jsonString).getAsJsonObject();
                appSDKException.setAdditionalData(additionalData);
            } catch (JsonParseException |  IllegalStateException jpe) {
                Logger.w(TAG, "UAF intent contains malformed additional data", jpe);
                return new AppSDKException(ResultType.PROTOCOL_ERROR, "malformed additional data");
            }
        }

        return appSDKException;
    }

    /**
     * Parses a UAF response intent. The extras must contain the fields componentName, errorCode
     * and UAFIntentType. Depending on the intent type, discovery data or the UAF message is read,
     * and the error code is turned into an exception if it does not denote success.
     */
    public static FidoOut parseUafResponseIntent(Intent responseIntent) {
        FidoOut out = new FidoOut();

        if (responseIntent == null) {
            Logger.e(TAG, "Malformed response: data is missing");
            out.fidoException = new AppSDKException(ResultType.PROTOCOL_ERROR, "missing UAF intent");
            return out;
        }

        Bundle extras = responseIntent.getExtras();
        if (extras == null) {
            Logger.e(TAG, "Malformed response: UAF intent must have extras");
            out.fidoException = new AppSDKException(ResultType.PROTOCOL_ERROR, "missing UAF intent extras");
            return out;
        }

        // The loop stops at the first absent key, so the array order decides which key the error
        // message names.
        for (String field : MANDATORY_FIELDS) {
            if (!extras.containsKey(field)) {
                Logger.e(TAG, "Malformed response: mandatory field '" + field + "' is missing");
                out.fidoException = new AppSDKException(ResultType.PROTOCOL_ERROR,
                        "UAF intent extras missing mandatory field: " + field);
                return out;
            }
        }

        String responseTypeStr = extras.getString("UAFIntentType");
        UAFIntentType intentType;
        try {
            // valueOf needs the exact constant name, including case, so "discover_result" is
            // rejected as an invalid type.
            intentType = UAFIntentType.valueOf(responseTypeStr);
        } catch (IllegalArgumentException ae) {
            Logger.e(TAG, "Error while processing value of IEN_UAF_INTENT_TYPE: " + responseTypeStr, ae);
            out.fidoException = new AppSDKException(ResultType.PROTOCOL_ERROR, "invalid UAF intent type: " + responseTypeStr);
            return out;
        }

        // For both result types a missing payload key is only logged, so the output keeps a null
        // payload and no error is raised for it.
        switch (intentType) {
            case DISCOVER_RESULT:
                if (extras.containsKey("discoveryData")) {
                    out.discoveryData = extras.getString("discoveryData");
                } else {
                    Logger.i(TAG, "IEN_DISCOVERY_DATA is not set");
                }
                break;
            case UAF_OPERATION_RESULT:
                if (extras.containsKey("message")) {
                    UAFMessage message;
                    try {
                        message = UafIntentParser.parseUafMessage(extras.getString("message"));
                    } catch (JsonParseException jpe) {
                        Logger.e(TAG, "Malformed response: invalid UAF message", jpe);
                        out.fidoException = new AppSDKException(ResultType.PROTOCOL_ERROR, "malformed UAF message");
                        return out;
                    }
                    // A null message leaves fidoResponse and responseParams unset instead of
                    // failing.
                    if (message != null) {
                        out.fidoResponse = message.uafProtocolMessage;
                        out.responseParams = message.getAdditionalData();
                    }
                } else {
                    Logger.i(TAG, "IEN_MESSAGE is not set");
                }
                break;
            case CHECK_POLICY_RESULT:
            case UAF_OPERATION_COMPLETION_STATUS:
                // Explicitly left empty.  Do nothing of note.
                break;
            // This branch handles any enum constant not listed above.
            default:
                Logger.e(TAG, "Unsupported IEN_UAF_INTENT_TYPE " + intentType);
                out.fidoException = new AppSDKException(ResultType.PROTOCOL_ERROR, "unsupported UAF intent type: " + intentType);
                return out;
        }


        // This step runs only after the payload is handled, so a non-success code can produce an
        // output that carries both payload fields and an exception.
        out.fidoException = extractException(extras);

        return out;
    }

    /*
     * convert uaf message to json gson string
     */
    public static String serializeUafMessage(UAFMessage msg) {
        // Produces the JSON form that parseUafMessage reads back into a UAFMessage.
        Gson gson = new Gson();
        String j = gson.toJson(msg);
        return j;
    }
}
