/*
 * Sends enrollment data for a given application ID through the CSP core setEnrollmentData API.
 * doAction gathers affiliate, provision, package, subscription reference, branding and account
 * values, adds each one only when non-empty, always adds the encryption setting, and passes the
 * JSON string with the application ID to the API. onTaskFinished sends a success log event or a
 * failure exception event with code 1001, and reports nothing for a null result.
 */
package com.alvavo.csp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvavo.cdc.CdcInitState;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.core.CspCore;
import com.zenrivio.csp.core.result.EnrollmentDataResult;
import com.zenrivio.csp.mms.R;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ContextChecker;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPSetEnrollmentDataTask extends CSPTask<EnrollmentDataResult> {
    private static final String TAG = "CSPSetEnrollmentDataTask";

    private CdcInitState mPolicyManager;
    private ConfigManager mConfigManager;
    /**
     * Passed as the application ID argument of setEnrollmentData; it is not checked here.
     */
    private String mApplicationId = null;

    public CSPSetEnrollmentDataTask(Context context, String applicationId) {
        super(context);
        mApplicationId = applicationId;

        mPolicyManager = CdcInitState.getInstance(context);
        mConfigManager = ConfigManager.getInstance(context);
    }

    @Override
    protected EnrollmentDataResult doAction(CSPConnection client) {

        String params = setupSetEnrollmentDataTask();
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.debug(TAG, "Calling SetEnrollmentData with params: "+ params);
        }
        if (!TextUtils.isEmpty(params)) {
            return CspCore.CLIENT_API.setEnrollmentData(client, mApplicationId, params, true);
        }
        return null;
    }


    @Override
    protected void onTaskFinished(EnrollmentDataResult result) {
        /**
         * Determine if setEnrollmentData was successful or not based on the status
         * from the result.
         */
        boolean isSetEnrollmentDataSuccess = (result != null) && result.getStatus().isSuccess();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onTaskFinished() = " + isSetEnrollmentDataSuccess);
        }
        // A null result means no result was produced, so neither event is sent.
        if(result != null) {
            reportEvent(isSetEnrollmentDataSuccess, "1001");
        }
    }

    /**
     * Setting the parameters in JSON format for use in pre-requisite API calls.
     */
    private String setupSetEnrollmentDataTask() {
        Context context = getApplicationContext();
        JSONObject params = new JSONObject();

        String cspPackageId = CSPUtility.getPackageId(context);

        String cdcSubRefId = mPolicyManager.getSubRefId();
        String cdcAccountId = mPolicyManager.getMyAccountId();
        String provisionId = mPolicyManager.getProvisionId();

        String brandingID = getBrandingID();
        String affid = com.ixsarix.utils.CommonPhoneUtils.getAffId(context);

        try {
            if (!TextUtils.isEmpty(affid)){
                params.put(context.getString(R.string.csp_aff_id), affid);
            }
            if (!TextUtils.isEmpty(provisionId)){
                params.put(context.getString(R.string.csp_provision_id_key), provisionId);
            }
            if (!TextUtils.isEmpty(cspPackageId)) {
                params.put(context.getString(R.string.csp_package_id_key), cspPackageId);
            }
            if (!TextUtils.isEmpty(cdcSubRefId)) {
                // The subscription reference ID is sent under the product ID key.
                params.put(context.getString(R.string.csp_product_id_key), cdcSubRefId);
            }
            // The encryption entry is the only one added without a check, so the object always has
            // at least this key.
            params.put(context.getString(R.string.csp_encryption_key), context.getString(R.string.csp_encryption_value));
            if (!TextUtils.isEmpty(brandingID)) {
                params.put(context.getString(R.string.csp_branding_id_key), brandingID);
            }
            // The account ID is nested in its own user info object rather than put at the top
            // level.
            if (!TextUtils.isEmpty(cdcAccountId)) {
                JSONObject userInfo = new JSONObject();
                userInfo.put(context.getString(R.string.csp_my_account_id_key), cdcAccountId);
                params.put(context.getString(R.string.csp_user_info), userInfo);
            }
        } catch (JSONException je) {
            Logger.error(TAG, "JSON exception: "+ je);
        }

        return params.toString();
    }

    private String setupLogEvent(String message){
        LoggingEvent logEvent = new LoggingEvent();
        return logEvent.toJSONString(getApplicationContext(), mConfigManager.getCspApplicationId(), "setEnrollmentData", message, CSPReportEventTask.EventType.log.name(),"Log","");
    }
    private String setupExceptionEvent(String message, String exception) {
        LoggingEvent logEvent = new LoggingEvent();
        return logEvent.toJSONString(getApplicationContext(), mConfigManager.getCspApplicationId(), "setEnrollmentData", message, CSPReportEventTask.EventType.exception.name(),"Exception",exception);
    }

    /**
     * true sends the fixed success log and ignores errCode; false sends an exception event
     * carrying errCode.
     */
    private void reportEvent(Boolean getAppInfo, String errCode){
        if (getAppInfo) {
            String params = setupLogEvent("SetEnrollmentData was successful.");
            CSPUtility.invokeReportEvent(getApplicationContext(), params);
        } else {
            String exceptionParam = setupExceptionEvent("SetEnrollmentData failed.", errCode);
            CSPUtility.invokeReportEvent(getApplicationContext(), exceptionParam);
        }
    }

    /**
     * Prefers the DynamicBrandingManager ID and falls back to ContextChecker when that is empty. A
     * null result, or one of two characters or fewer, becomes an empty string, which
     * setupSetEnrollmentDataTask then leaves out. Example: "ab" gives an empty string, "abc" is
     * kept.
     */
    private String getBrandingID() {
        DynamicBrandingManager dbm = new DynamicBrandingManager(getApplicationContext());
        String brandingID = dbm.getBrandingId();
        if (TextUtils.isEmpty(brandingID)){
            brandingID = ContextChecker.getBrandingId(getApplicationContext());
        }
        if (brandingID != null && brandingID.length() > 2) {
            return brandingID;
        }

        return "";
    }
}
