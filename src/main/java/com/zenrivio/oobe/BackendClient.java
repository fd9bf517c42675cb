/*
 * Posts a named request through BackendConnection and maps the answer's "code" to a ResultCode by
 * ordinal. I/O and JSON failures map to their own codes.
 */
package com.zenrivio.oobe;

import android.content.Context;

import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.verizon.web.BackendConnection;

import org.json.JSONObject;

/**
 * Posts a registration request to the backend and reads its answer code.
 */
final class BackendClient {

    private BackendClient() {
    }

    static ResultCode post(Context context, String request, JSONObject body) {
        try {
            int code = BackendConnection.post(context, request, body).optInt("code", -1);
            ResultCode[] codes = ResultCode.values();
            // A code of 0 gives the first constant, while a missing code (read as -1) or one past
            // the last constant gives UNKNOWN.
            return code >= 0 && code < codes.length ? codes[code] : ResultCode.UNKNOWN;
        } catch (java.io.IOException e) {
            return ResultCode.ERROR_NETWORK;
        } catch (org.json.JSONException e) {
            return ResultCode.INVALID_XML_ERROR;
        }
    }
}
