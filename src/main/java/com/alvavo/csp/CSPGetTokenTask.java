/*
 * Calls the CSP core getToken API with caller-supplied parameters and, when the task finishes,
 * passes the result, which may be null, to the caller's callback. The success flag is computed and
 * logged both right after the call and again on completion.
 */
package com.alvavo.csp;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.common.result.ResultCallback;
import com.zenrivio.csp.core.CspCore;
import com.zenrivio.csp.core.result.TokenResult;

public class CSPGetTokenTask extends CSPTask<TokenResult> {
    private static final String TAG = CSPGetTokenTask.class.getSimpleName();
    String mParams;
    /**
     * Optional; when null, the result is dropped after logging.
     */
    ResultCallback mCallback;

    public CSPGetTokenTask(Context context, String params, ResultCallback callback) {
        super(context);
        mParams = params;
        mCallback = callback;
    }

    @Override
    protected TokenResult doAction(CSPConnection client) {

        TokenResult response = CspCore.CLIENT_API.getToken(client, mParams);
        // Determine if getToken was successful or not based on the status from the result.
        boolean isGetTokenSuccess = response != null && response.getStatus().isSuccess();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onTaskFinished() = " + isGetTokenSuccess);
        }
        return response;
    }

    @Override
    protected void onTaskFinished(TokenResult result) {
        // result is null when the connection or the call failed before a result arrived.
        boolean isGetTokenSuccess = result != null && result.getStatus().isSuccess();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onTaskFinished() = " + isGetTokenSuccess);
        }

        if(mCallback != null)
            mCallback.onResult(result);
    }
}
