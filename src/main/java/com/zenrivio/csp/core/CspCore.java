/*
 * Names the core service and sends its calls. getAppInfo, getToken and reportEvent pass their
 * string body unchanged, while setEnrollmentData builds its JSON body itself. Each call blocks and
 * throws IllegalStateException unless the connection is connected and was built with CspCore.API.
 */
package com.zenrivio.csp.core;

import com.zenrivio.csp.common.api.Api;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.common.result.CspResult;
import com.zenrivio.csp.core.result.AppInfoResult;
import com.zenrivio.csp.core.result.EnrollmentDataResult;
import com.zenrivio.csp.core.result.TokenResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core CSP service: application info (client enrolment), enrolment data, tokens and events.
 */
public final class CspCore {
    public static final Api API = new Api("core");
    public static final ClientApi CLIENT_API = new ClientApi();

    private CspCore() {
    }

    public static final class ClientApi {
        private ClientApi() {
        }

        public AppInfoResult getAppInfo(CSPConnection client, String params) {
            return client.call(API, "getAppInfo", params, new AppInfoResult());
        }

        public TokenResult getToken(CSPConnection client, String params) {
            return client.call(API, "getToken", params, new TokenResult());
        }

        public EnrollmentDataResult setEnrollmentData(CSPConnection client, String applicationId, String data,
                boolean override) {
            EnrollmentDataResult result = new EnrollmentDataResult();
            try {
                // data must be JSON object text. It is parsed so that it nests as an object,
                // giving for example {"application_id":"a","data":{"k":1},"override":false}.
                JSONObject body = new JSONObject().put("application_id", applicationId)
                        .put("data", new JSONObject(data)).put("override", override);
                return client.call(API, "setEnrollmentData", body.toString(), result);
            } catch (JSONException e) {
                // Bad JSON completes the result with -1 and the JSONException without sending any
                // request, so the caller checks the result rather than catching an exception.
                result.complete(-1, null, e);
                return result;
            }
        }

        public CspResult reportEvent(CSPConnection client, String event) {
            return client.call(API, "reportEvent", event, new CspResult());
        }
    }
}
