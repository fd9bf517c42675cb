/*
 * Requests app info from the CSP core API, then validates and stores the returned client ID and
 * service discovery URLs. doAction builds the request JSON by string concatenation and, on the
 * first call in the process, sends a lifecycle enrollment report. onTaskFinished passes a
 * successful response to applyAppInfo. Any failure or rejected response leads to
 * rescheduleGetAppInfoTask, which clears the stored client ID and schedules another attempt while
 * retries remain and a network is up. When the client ID changes, it is sent in a UU command, CDC
 * initialize may start, and a EULA tracking job is enqueued.
 */
package com.alvavo.csp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.alvavo.cdc.CdcInitState;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.alvavo.csp.services.CSPScheduledWorker;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.csp.common.api.CSPConnection;
import com.zenrivio.csp.core.CspCore;
import com.zenrivio.csp.core.result.AppInfoResult;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.JobScheduler2;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSPGetAppInfoTask extends CSPTask<AppInfoResult> {
    private static final String TAG = "CSPGetAppInfoTask";
    /**
     * Holds the opening quotes of both the key and the value; setupGetAppInfoTask appends the
     * callback value and the closing quote.
     */
    private static final String GETAPPINFO_DEVICE_ID_CALLBACK = "\"device_id_callback\": \"";
    private static final String GETAPPINFO_APP_ID = "application_id\":\"";
    private static final String GETAPPINFO_OPCODE = "get";
    private static final String UU_COMMAND = "UU";
    /**
     * Keys read from the first object of the response array.
     */
    private static final String CSP_CLIENT_ID = "deviceid";
    private static final String SERVICE_DISCOVERY_URLS = "urls";

    /**
     * Static, so the enrollment report in doAction goes out once per process, however many task
     * instances run and whether or not the call succeeds.
     */
    private static AtomicBoolean mEventReported = new AtomicBoolean(false);

    private CdcInitState mPolicyManager;
    public CSPGetAppInfoTask(Context context) {
        super(context);

        mPolicyManager = CdcInitState.getInstance(context);
    }

    @Override
    protected AppInfoResult doAction(CSPConnection client) {
        String command = setupGetAppInfoTask(ConfigManager.getInstance(getApplicationContext()).getCspApplicationId(), GETAPPINFO_OPCODE);
        AppInfoResult res = CspCore.CLIENT_API.getAppInfo(client, command);
        // getAndSet flips the flag atomically, so only one caller ever sees false, even when tasks
        // run concurrently.
        if(!mEventReported.getAndSet(true)) {
            eventReport();
        }
        return res;
    }

    @Override
    protected void onTaskFinished(AppInfoResult result) {
        // Determine if getAppInfo was successful or not based on the status from the result.
        boolean isGetAppInfoSuccess = result != null && result.getStatus().isSuccess();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onTaskFinished() = " + isGetAppInfoSuccess);
        }


        //Parse getAppInfo response, if not parse, reschedule getAppInfo task.
        if(isGetAppInfoSuccess) {
            String getAppInfoResp = result.getAppInfo();

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "CSP getAppInfo response = " + getAppInfoResp);
            }

            // applyAppInfo returns true only when a non-empty client ID was parsed; every other
            // outcome falls through to a retry.
            if (applyAppInfo(getAppInfoResp)) {
                return;
            }
        }
        rescheduleGetAppInfoTask();
    }

    // Parsing, validating and storing getAppInfo response
    private boolean applyAppInfo(String getAppInfoResp){
        // Check for empty json string
        if(TextUtils.isEmpty(getAppInfoResp)){
            reportEvent(false, "CSP getAppInfo is returning empty JSON", "1009");
            return false;
        }
        Context context = getApplicationContext();
        try {
            // The response must be a JSON array and only its first element is read. An empty array
            // or non-array text throws JSONException, which is reported below as 1012.
            JSONObject jsonResponse = new JSONArray(getAppInfoResp).getJSONObject(0);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "applyAppInfo: " + jsonResponse);
            }
            // check for empty CSP client id
            String cspClientId = jsonResponse.getString(CSP_CLIENT_ID);
            if(TextUtils.isEmpty(cspClientId)){
                reportEvent(false, "CSP getAppInfo is returning empty client ID", "1010");
                return false;
            }

            // check for empty service discovery URL's
            String sdURLs = jsonResponse.getString(SERVICE_DISCOVERY_URLS);
            // The URLs are stored even when empty; an empty value is reported as 1011 but does not
            // make the response fail.
            CdcInitState.getInstance(context).setServiceDiscoveryUrls(sdURLs);
            if(TextUtils.isEmpty(sdURLs)){
                // 1011 is for service discovery empty ERROR
                reportEvent(false, "CSP getAppInfo is returning empty SD URLs", "1011");
            }

            // Enrollment data is set up while the user is not registered yet.
            if(!PreferenceReader.getBoolean(context, "user_registered")){
                CSPUtility.invokeSetEnrollmentData(context);
            }

            // The success log event is sent before the client ID comparison, so it goes out even
            // when the ID is unchanged.
            reportEvent(true, "", "");

            // rescheduleGetAppInfoTask stores an empty ID, so after a failed attempt any non-empty
            // new ID counts as a change. The new ID must be stored before
            // sendCSPClientIdInUUCommand, which reads it back from mPolicyManager.
            if (!mPolicyManager.getCspClientId().contentEquals(cspClientId)) {
                mPolicyManager.setCspClientId(cspClientId);
                sendCSPClientIdInUUCommand();
                sendEULAAcceptance(context);
            }
        } catch (JSONException jsonException) {
            Logger.debug(TAG, "Exception in parsing JSON response:" + jsonException);
            reportEvent(false, "CSP getAppInfo is returning invalid JSON", "1012");
            return false;
        }
        return true;
    }

    // setJSONParams for getAppInfo task
    private static String setupGetAppInfoTask(String appID, String opCode) {
        // Example: appID abc and opCode get give {"application_id":"abc","op":
        // "get","device_id_callback": "X"}, where X is the string form of
        // QuaveVexIntents.CSP_GETAPPINFO.
        String params = "{" + "\"application_id\":\"" + appID + "\"" + "," + "\"op\": \"" + opCode + "\"" + "," + GETAPPINFO_DEVICE_ID_CALLBACK + QuaveVexIntents.CSP_GETAPPINFO.toString()+ "\"";
        return params + "}";
    }

    private void eventReport() {
        Context context = getApplicationContext();
        ReportSession session = new ReportSessionImpl(context);
        // Nothing is built or sent when the report session is disabled.
        if (session.isEnabled()){
            Report report = ReportFactory.createReport("event");
            report.putField("event", "lifecycle_csp_enrollment");
            report.putField("category", "Lifecycle");
            report.putField("action","Enrollment Successful");
            report.putField("feature","General");
            report.putField("interactive","false");

            // The activation flow is Install ID when the branding.referrer config has a non-empty
            // iid. Otherwise it comes from the FORCE_REGISTRATION flag, as Forced Registration or
            // Frictionless.
            String pid = null;
            ConfigStorage cfgstorage = new ConfigStorage(context);
            ConfigFile cfgfile = (ConfigFile) cfgstorage.getStorage("branding.referrer");
            if (cfgfile != null) {
                pid = cfgfile.getString("iid","");
                if(!TextUtils.isEmpty(pid)) {
                    report.putField("Product_Channel_ActivationFlow", "Install ID");
                }
            }

            if(TextUtils.isEmpty(pid)) {
              ConfigManager cfgMgr = ConfigManager.getInstance(context);
              if (cfgMgr != null) {
                  if (cfgMgr.getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION))
                      report.putField("Product_Channel_ActivationFlow", "Forced Registration");
                  else
                      report.putField("Product_Channel_ActivationFlow", "Frictionless");
              }
            }

            String affid = ConfigManager.getInstance(context).getSkuPrefix(ConfigManager.Configuration.AFFID_SKU_PAIR);
            if(!TextUtils.isEmpty(affid)){
                report.putField("Product_Affiliate", affid);
                Logger.debug("report lifecycle_csp_enrollment", "affid: " + affid);
            } else {
                Logger.debug("report lifecycle_csp_enrollment", "Can't get affid.");
            }

            report.putField("Product_Package", SettingsStore.getInstance(context).getProductPackage());

            report.putField("Product_License", LicenseUtils.getProductLicense(getApplicationContext()));

            // The same config file supplies the bid; without the file, or with an empty bid, the
            // branding field is left out.
            if(cfgfile != null) {
                String campId = cfgfile.getString("bid", "");
                if(!TextUtils.isEmpty(campId))  {
                    report.putField("Product_Channel_Branding", campId);
                }
            }
            session.send(report);
        }
    }

    // Rescheduling getAppInfo task
    private void rescheduleGetAppInfoTask(){
        Context context = getApplicationContext();
        // The stored client ID is cleared on every failure, even when no retry is scheduled, so
        // the next successful response is treated as a new ID.
        mPolicyManager.setCspClientId("");
        // Each reschedule uses up one retry. With none left, or without Wi-Fi or mobile data,
        // nothing is scheduled and the count is left alone. Example: a count of 2 allows two more
        // attempts and ends at 0.
        if (mPolicyManager.getRetryCount() > 0) {
            NetworkChecker networkChecker = new NetworkChecker(context);
            if (networkChecker.isWifiConnected() || networkChecker.isMobileConnected()) {
                mPolicyManager.setRetryCount(mPolicyManager.getRetryCount() - 1);
                int retryInterval = ConfigManager.getInstance(context).getCspRetryInterval();
                Logger.info(TAG, "Rescheduling GetAppInfo");
                JobScheduler2.schedule(context, CSPScheduledWorker.class, QuaveVexJob.CSP_GETAPPINFO.getId(), retryInterval, false, true);
            }
        }
    }

    private void sendCSPClientIdInUUCommand(){
        Context context = getApplicationContext();
        String cspClientId = mPolicyManager.getCspClientId();
        boolean isUserRegistered = PreferenceReader.getBoolean(context, "user_registered");
        // The UU command goes out only for a registered user with a non-empty stored ID;
        // unregistered users instead had setEnrollmentData invoked in applyAppInfo.
        if (isUserRegistered && !TextUtils.isEmpty(cspClientId)) {
            Command uuCommand = CommandManager.getInstance(context).createCommand(UU_COMMAND);
            Logger.info(TAG, "Sending CSP client ID in UU command: " + cspClientId);
            uuCommand.putField("csp_id", cspClientId);

            CommandDispatcher dispatcher = new CommandDispatcher(context, false);

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG,"User Update command = " + uuCommand.toString());

            dispatcher.addCommand(uuCommand);
            dispatcher.dispatch();
            boolean isCDCDrawerEnabled = ConfigManager.getInstance(context).getBoolConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
            Logger.info(TAG, "For CDCInitialize: Is the drawer enabled? " + isCDCDrawerEnabled);
            // CDC initialize starts only after the UU command is dispatched and only when the CDC
            // drawer config is on, so it also needs a registered user.
            if(isCDCDrawerEnabled) {
                CSPUtility.invokeCDCInitialize(context);
            }
        }
    }

    private String setupLogEvent(String message){
        LoggingEvent logEvent = new LoggingEvent();
        return logEvent.toJSONString(getApplicationContext(), ConfigManager.getInstance(getApplicationContext()).getCspApplicationId(), "getAppInfo", message, CSPReportEventTask.EventType.log.name(),"Log","");
    }
    private String setupExceptionEvent(String message, String exception){
        LoggingEvent logEvent = new LoggingEvent();
        return logEvent.toJSONString(getApplicationContext(), ConfigManager.getInstance(getApplicationContext()).getCspApplicationId(), "getAppInfo", message, CSPReportEventTask.EventType.exception.name(),"Exception",exception);
    }
    private String setupExceptionEventWithStackTrace(String message, String errCode, String exception){
        LoggingEvent logEvent = new LoggingEvent();
        return logEvent.toJSONString(getApplicationContext(), ConfigManager.getInstance(getApplicationContext()).getCspApplicationId(), "getAppInfo", message,"", CSPReportEventTask.EventType.exception.name(),"Exception",errCode,exception);
    }

    /**
     * message is used only on failure, together with the event code in the third argument (1009 to
     * 1012); success always sends the fixed Generated client id. log.
     */
    private void reportEvent(Boolean getAppInfo, String message, String exception){
        if (getAppInfo) {
            String params = setupLogEvent("Generated client id.");
            CSPUtility.invokeReportEvent(getApplicationContext(), params);
        } else {
            String exceptionParam = setupExceptionEvent(message,exception);
            CSPUtility.invokeReportEvent(getApplicationContext(),exceptionParam);
        }
    }

    private void sendEULAAcceptance(final Context context){
        try {
            // The service class is looked up by name at run time. If it is absent, the exception
            // is only printed and no EULA job is queued.
            final Class<?> eulaJobIntentService = Class.forName("com.ixsarix.services.EulaTrackJobIntentService");
            Intent myIntent = new Intent();
            // Enqueue the EULA tracking job
            JobIntentService.enqueueWork(context, eulaJobIntentService, 17459, myIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
