/*
 * Downloads a named application flow in the background while a progress dialog shows, then turns
 * the result into an activity result for the caller. The flow's name, combined with the newUser
 * flag from the launching intent, picks the outcome: result 2002 carrying newUser, or result 2001
 * carrying a provisioning error code. A download failure opens an alert dialog, except error code
 * 5, which becomes error 40007. A successful flow is stored in the ServiceLocator, and a 2000
 * result from a child activity is passed up unchanged.
 */
package com.renratro.android.common.ui.v1.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.ui.v1.UiResources;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.exception.AmaFlowException;
import com.renratro.android.servicecommon.ama.model.AmaFlow;
import com.renratro.android.servicecommon.ama.service.AmaFlowService;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ApplicationFlowActivity extends BaseActivityWithApplicationHeader {

    private static Logger log2 = LoggerFactory.getLogger(ApplicationFlowActivity.class);
    /**
     * Public, mutable names compared by equals against the downloaded flow's name in
     * handleFlowResult.
     */
    public static String paidUserFlow = "AndroidSubscriptionScreens-en-LabsValidPaidUser";
    public static String returnUserFlow = "AndroidSubscriptionScreens-en-LabsValidReturnUser";
    public static String callCustServFlow = "AndroidSubscriptionScreens-en-LabsCallCustServ";
    public static String invalidPasswordFlow = "AndroidSubscriptionScreens-en-LabsInvalidPassword";
    public static String invalidPasswordLastAttemptFlow = "AndroidSubscriptionScreens-en-LabsInvalidPasswordLastAttempt";
    public static String mdnAlreadyUsedFlow = "AndroidSubscriptionScreens-en-LabsMDNAlreadyUsed";
    public static String userNotOptInFlow = "AndroidSubscriptionScreens-en-LabsUserNotOptIn";
    public static String accountLockedFlow = "AndroidSubscriptionScreens-en-LabsAccountLocked";
    
    private final AnalyticsDispatcher analyticsDispatcher;

    /**
     * Defaults to true and is replaced by the "newUser" extra in onCreate; it flips the outcome
     * for most flow names.
     */
    protected boolean newUser = true;

    private FlowDownloadTask flowDownloadTask;

    public ApplicationFlowActivity() {
        analyticsDispatcher = Analytics.Instance.getMainDispatcher();
    }

    /**
     * For example, the paid-user flow with newUser true finishes with result 2002 and newUser
     * true, but with newUser false it reports error 40004. A name matching none of the constants
     * does nothing, and the activity stays open with no result set.
     */
    protected void handleFlowResult(AmaFlow flow) {
        String flowName = flow.getName();

        if (paidUserFlow.equals(flowName)) {
            if (newUser) {
                finishWithNewUser(true);
            } else {
                reportProvisioningError(40004);
            }
        } else if (returnUserFlow.equals(flowName)) {
            if (newUser) {
                reportProvisioningError(40001);
            } else {
                finishWithNewUser(false);
            }
        } else if (callCustServFlow.equals(flowName)) {
            if (newUser) {
                reportProvisioningError(40003);
            } else {
                reportProvisioningError(40004);
            }
        } else if (invalidPasswordFlow.equals(flowName)) {
            reportProvisioningError(40004);
        } else if (invalidPasswordLastAttemptFlow.equals(flowName)) {
            if (newUser) {
                reportProvisioningError(40001);
            } else {
                reportProvisioningError(40005);
            }
        } else if (mdnAlreadyUsedFlow.equals(flowName)) {
            if (newUser) {
                reportProvisioningError(40002);
            } else {
                reportProvisioningError(40004);
            }
        } else if (userNotOptInFlow.equals(flowName)) {
            reportProvisioningError(40007);
        } else if (accountLockedFlow.equals(flowName)) {
            if (newUser) {
                reportProvisioningError(40001);
            } else {
                reportProvisioningError(40009);
            }
        }
    }

    /**
     * The analytics event carries this activity's simple class name and the code. Result 2001 puts
     * the code under the prov.error extra, which ChoosePinActivity reads with a default of 40001.
     */
    protected void reportProvisioningError(int errorCode) {
        analyticsDispatcher.dispatch("ProvisioningFailed",
                new AnalyticsParam[] {
                        new AnalyticsParam("Screen", getClass().getSimpleName()),
                        new AnalyticsParam("ErrorCode", errorCode)
                });

        final Intent i = new Intent();
        i.putExtra("com.renratro.android.common.ui.v1.prov.error", errorCode);
        setResult(2001, i);

        finish();
    }

    /**
     * The parameter shadows the field; the value sent with result 2002 is what ChoosePinActivity
     * uses to choose its next screen.
     */
    public void finishWithNewUser(boolean newUser) {
        final Intent i = new Intent();
        i.putExtra("newUser", newUser);
        setResult(2002, i);

        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without an intent the field keeps its default of true.
        if (null != getIntent()) {
            newUser = getIntent().getBooleanExtra("newUser", true);
        }
        
        setContentView(UiResources.layout.layout_appflow);

        updateHeader(false, false, false);
        
        // A new download starts on every creation; the task is kept in a field so onDestroy can
        // cancel it.
        flowDownloadTask = new FlowDownloadTask(this);
        flowDownloadTask.execute();
    }

    @Override
    public void onDestroy() {
        // cancel(true) asks AsyncTask to interrupt the background work and to skip onPostExecute;
        // the dialog is dismissed here so it does not outlive the activity's window.
        if (flowDownloadTask != null) {
            flowDownloadTask.cancel(true);
            if (flowDownloadTask.progressDialog != null && flowDownloadTask.progressDialog.isShowing()) {
                flowDownloadTask.progressDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 2000 is handled: the child's data is passed to this activity's caller and the
        // activity closes. Other result codes are ignored.
        if (resultCode == 2000) {
            setResult(2000, data);
            finish();
        }
    }

    public void showError(String message, int errorCode) {
        // Error code 5 skips the dialog and is reported as 40007, the same code the
        // user-not-opt-in flow produces.
        if (errorCode == 5) {
            reportProvisioningError(40007);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setPositiveButton(getString(UiResources.string.app_flow_ok),
                    new ApplicationFlowOkListener(this)).setOnCancelListener(
                    new ApplicationFlowCancelListener(this));
            AlertDialog dialog = builder.create();

            // show throws BadTokenException when the activity's window is gone, for instance if
            // the activity finished before the download returned; the exception is only logged.
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                log2.warn("Dialog was displayed with a Context that is no longer valid: "
                        + getApplicationContext().getClass().getSimpleName(), e);
            }
        }
    }
    
    private class FlowDownloadTask extends AsyncTask<Void, Void, AmaFlow> {
        
        /**
         * Left package-visible so the outer onDestroy can dismiss it.
         */
        ProgressDialog progressDialog;
        Context context;
        
        public FlowDownloadTask(Context context) {
            this.context = context;
        }
        
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, null,
                    getString(UiResources.string.app_flow_download_progress_message));
        }
        
        @Override
        protected AmaFlow doInBackground(Void... params) {
            AmaFlow flow = null;
            
            // Runs off the main thread. The flow name comes from a string resource, and a failed
            // download is logged and returned as null for handleResult to handle.
            final AmaFlowService flowService = (AmaFlowService) ServiceLocator.getInstance().get(AmaFlowService.class);
            final String flowName = ApplicationFlowActivity.this.getString(UiResources.string.STRING_APP_FLOW_NAME);
            
            try {
                flow = flowService.downloadFlow(flowName);
            } catch (AmaFlowException e) {
                log2.error("Failed to download application flow", e);
            }
            return flow;
            
        }
        
        @Override
        protected void onPostExecute(AmaFlow result) {
            // Runs on the UI thread, and only when the task was not cancelled.
            handleResult(result);
        }
        
        protected void handleResult(AmaFlow flow) {
            // dismiss can throw IllegalArgumentException if the dialog is no longer attached to a
            // window.
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch(IllegalArgumentException e) {
                    log2.error("Progress Dialog was not attached when dismissing");
                }
            }
            
            String errorMessage = null;
            int errorCode = 0;
            // There are three outcomes. A flow carrying an error supplies its own message and
            // code; a flow without an error is routed and the method returns; a null flow gets a
            // generic message with code 0. Both error cases end in showError.
            if (flow != null) {
                AmaFlowException error = flow.error;
                if (error != null) {
                    errorMessage = error.getErrorMessage();
                    errorCode = error.getErrorCode();
                }
                else {
                    // Stored under AmaFlow.class before routing, so later lookups of that key get
                    // this flow.
                    ServiceLocator.getInstance().put(AmaFlow.class, flow);
                    handleFlowResult(flow);
                    return;
                }
            } else {
                log2.fatal("AppFlow is NULL");
                errorMessage = ApplicationFlowActivity.this.getString(UiResources.string.app_flow_download_error);
            }
            
            if (null != errorMessage) {
                showError(errorMessage, errorCode);
            }
        }
    }
}
