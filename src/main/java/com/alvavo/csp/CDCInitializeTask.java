/*
 * Calls the CDC initialize API through the CSPTask connection flow. addRequiredAPI adds Cdc.API
 * next to the base API. doAction builds a JSON parameter string from the stored account,
 * application, subscription reference and client IDs. onTaskFinished stores in CdcInitState
 * whether initialize succeeded, reports a log or exception event, and notifies
 * CDCInitializeObserver. If a mandatory ID is missing, doAction returns null, so CSPTask
 * disconnects and finishes with a null result; the initialized flag then stays false and only the
 * per-ID events are reported.
 */
package com.alvavo.csp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvavo.cdc.CdcInitState;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.csp.cdc.Cdc;
import com.zenrivio.csp.cdc.result.CdcInitializeResult;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.mms.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This CDCInitializeTask is used for calling CDC's Initialize API.
 */
public class CDCInitializeTask extends CSPTask<CdcInitializeResult> {

    private static final String TAG = "CDCInitializeTask";

    /**
     * Shared CdcInitState instance where the outcome of initialize is stored.
     */
    private CdcInitState mPolicyManager;

    public CDCInitializeTask(Context context) {
        super(context);

        mPolicyManager = CdcInitState.getInstance(context);
    }

    // Add the CDC Initialize API
    @Override
    protected void addRequiredAPI(CSPConnection.Builder builder) {
        // Calling the superclass keeps CspCore.API on the connection, so it carries both APIs.
        super.addRequiredAPI(builder);
        builder.addApi(Cdc.API);
    }

    @Override
    protected CdcInitializeResult doAction(CSPConnection client) throws Exception {
        String params = setupInitializeTask(getApplicationContext());
        // An empty string means a mandatory ID was missing. Returning null makes CSPTask
        // disconnect and call onTaskFinished(null) instead of waiting for a result callback.
        if (!TextUtils.isEmpty(params)) {
            return Cdc.CLIENT_API.initialize(client, params);
        }

        return null;
    }

    @Override
    protected void onTaskFinished(CdcInitializeResult result) {
        // Determine if initialize was successful or not based on the status from the result.
        boolean isInitializeSuccess = result != null && result.getStatus().isSuccess();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onTaskFinished() = " + isInitializeSuccess);
        }

        // Written on every finish, so both a null result and a failed status leave the flag false.
        mPolicyManager.setCdcInitialized(isInitializeSuccess);
        // A null result sends no event here. A non-null result sends a success log event or an
        // exception event with code 1002.
        if (result != null){
            reportEvent(isInitializeSuccess, "1002", "");
        }

        // Observers are notified whether initialize succeeded or not.
        CDCInitializeObserver.getInstance(getApplicationContext()).asyncNotifyObservers();
    }

    private String setupInitializeTask(final Context context) {
        CdcInitState cdcState = CdcInitState.getInstance(context);
        // The flag is cleared before validation, so a stale true value cannot survive a new
        // attempt, even one that returns early.
        cdcState.setCdcInitialized(false);
        JSONObject params = new JSONObject();
        String accountId = cdcState.getMyAccountId();
        String applicationId = ConfigManager.getInstance(context).getCdcApplicationId();
        String subRefId = cdcState.getSubRefId();
        String clientId = cdcState.getCspClientId();

        // Each missing ID gets its own exception event code (1004 account, 1005 application, 1006
        // subscription reference, 1007 client). Several events can therefore go out for one
        // attempt before the empty string is returned.
        if(TextUtils.isEmpty(accountId) || TextUtils.isEmpty(applicationId)|| TextUtils.isEmpty(subRefId)|| TextUtils.isEmpty(clientId)){
            if(TextUtils.isEmpty(accountId)){
                reportEvent(false, "1004", "");
            }
            if(TextUtils.isEmpty(applicationId)){
                reportEvent(false, "1005", "");
            }
            if(TextUtils.isEmpty(subRefId)){
                reportEvent(false, "1006", "");
            }
            if(TextUtils.isEmpty(clientId)){
                reportEvent(false, "1007", "");
            }
            Logger.error(TAG, "One or more of the mandatory parameters is empty.");
            return "";
        }

        try {
            params.put(context.getString(R.string.cdc_my_account_id_key), accountId);
            params.put(context.getString(R.string.cdc_app_id_key), applicationId);
            params.put(context.getString(R.string.cdc_caller_type_key), context.getString(R.string.cdc_caller_type_value));
            if (!TextUtils.isEmpty(clientId)) {
                params.put(context.getString(R.string.csp_client_id_key), clientId);
            }
            if (!TextUtils.isEmpty(subRefId)) {
                params.put(context.getString(R.string.csp_sub_ref_id_key), subRefId);
            }
        } catch (JSONException je) {
            Logger.error(TAG, "JSON exception: " + je);
        }

        return params.toString();
    }

    private String setupLogEvent(String message){
        LoggingEvent logEvent = new LoggingEvent();
        return logEvent.toJSONString(getApplicationContext(),ConfigManager.getInstance(getApplicationContext()).getCspApplicationId(),"initialize", message, CSPReportEventTask.EventType.log.name(),"Log","");
    }
    private String setupExceptionEvent(String message, String errCode, String exception){
        LoggingEvent logEvent = new LoggingEvent();
        return logEvent.toJSONString(getApplicationContext(), ConfigManager.getInstance(getApplicationContext()).getCspApplicationId(), "initialize", message,"", CSPReportEventTask.EventType.exception.name(),"Exception",errCode,exception);
    }

    /**
     * On success errCode and exception are ignored and a fixed log message is sent; on failure
     * both go into the exception event.
     */
    private void reportEvent(Boolean initializeStatus, String errCode, String exception){
        if (initializeStatus){
            String logParam = setupLogEvent("Initialize was successful.");
            CSPUtility.invokeReportEvent(getApplicationContext(), logParam);
        } else {
            String exceptionParam = setupExceptionEvent("Initialize failed.",errCode,exception);
            CSPUtility.invokeReportEvent(getApplicationContext(), exceptionParam);
        }
    }
}
