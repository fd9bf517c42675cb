/*
 * Runs the dynamic-branding upgrade as a TaskFragment step and always ends by calling
 * notifyFinished, either at once or from the branding callback. execute finishes at once when the
 * upgrade state is 0. With no network it reports a lookup failure (only for license type 0) and
 * finishes. Otherwise it starts branding with a BrandingCallback holding this fragment. The
 * callback unregisters itself, reports failure or applies tablet and preload settings, then
 * notifies the fragment through detachFragment. onDestroy cuts that link so a late result does not
 * reach a destroyed fragment. onCreateDialog supplies a progress dialog (id 1) and a no-internet
 * alert (id 2).
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.dynamicbranding.BrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingListener;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;

public class DynamicBrandingUpgradeTaskFragment extends TaskFragment {
    /**
     * Kept so onDestroy can clear the callback's link back to this fragment; it stays null until
     * execute starts a branding run.
     */
    protected BrandingCallback brandingCallback;

    @Override
    public void execute() {
        Logger.debug("DynamicBrandingUpgradeTaskFragment", "Dynamicbranding execute called");
        Activity activity = getActivity();
        // With no attached activity, execute does nothing at all, not even notifyFinished.
        if (activity != null) {
            Context context = activity.getApplicationContext();
            BrandingManager branding = new DynamicBrandingManager(context);
            // An upgrade state of 0 completes the task at once, without a network check or a
            // branding run.
            if (branding.getUpgradeState() == 0) {
                this.notifyFinished();
            } else {
                NetworkChecker netChecker = new NetworkChecker(context);
                // With no network of any kind the branding run is skipped. The failure is reported
                // only for license type 0, but notifyFinished is reached either way.
                if (!netChecker.isAvailable(NetworkManager.Constraint.Any)) {
                    LicenseManager licenseManager = new LicenseManager(context);
                    if (licenseManager.getLicenseType() == 0) {
                        reportLookupFailure("no Network", activity);
                    }
                    notifyFinished();
                    return;
                }
                // The callback keeps the application context, not the activity, so it does not
                // hold onto the activity while branding runs.
                brandingCallback = new BrandingCallback(activity.getApplicationContext(), this);
                Logger.debug("DynamicBrandingUpgradeTaskFragment", "Dynamicbranding start dynamic branding");
                branding.start(brandingCallback);
            }
        }
    }

    @Override
    public void onDestroy() {
        // After this, detachFragment finds a null fragment and skips notifyFinished if a result
        // arrives once the fragment is destroyed.
        if (brandingCallback != null) {
            brandingCallback.taskFragment = null;
            brandingCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Builds an "event" report with fixed operations fields and the given label, and sends it only
     * when the report session is enabled; the interactive field is always "false".
     */
    public void reportLookupFailure(final String perror, final Context context) {
        boolean isInteractive = false;
        ReportSession lReportSession = new ReportSessionImpl(context);
        if (lReportSession.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "ops_branding_lookup_failed");
            report.putField("feature", "Operations");
            report.putField("category", "Operations");
            report.putField("action", "Branding Lookup Failed");
            report.putField("label", perror);
            report.putField("interactive", String.valueOf(isInteractive));
            lReportSession.send(report);
        }
    }

    /**
     * A non-static inner class, so its call to reportLookupFailure goes to the enclosing fragment
     * instance.
     */
    private class BrandingCallback implements DynamicBrandingListener {
        private Context appContext;
        /**
         * The fragment to notify. detachFragment or onDestroy sets it to null, so it is notified
         * at most once.
         */
        private TaskFragment taskFragment;

        BrandingCallback(Context context, TaskFragment taskFragment)
        {
            appContext = context.getApplicationContext();
            this.taskFragment = taskFragment;
        }
        
        @Override
        public void onResult(int result)  {
            
            if (Logger.isLoggable("DynamicBrandingUpgradeTaskFragment", Log.DEBUG)) {
            	Logger.debug("DynamicBrandingUpgradeTaskFragment", "result = " + result);
            }
            DynamicBrandingManager branding = new DynamicBrandingManager(appContext);
            // The listener unregisters itself first, so this callback handles one branding run
            // only.
            branding.removeListener(this);
            LicenseManager licenseManager = new LicenseManager(appContext);
            // Example: result 3 with license type 0 sends a report labelled "3". Result 3 with
            // another license type only detaches. Result 0 applies the settings below whatever the
            // license type.
            if (licenseManager.getLicenseType() == 0 && result != 0) {
                reportLookupFailure(String.valueOf(result), appContext);
            } else if (result == 0) {
                if (CommonPhoneUtils.isTablet(appContext)) {
                    SettingsStore.getInstance(appContext).setTabletDevice();
                }
                ConfigManager cm = ConfigManager.getInstance(appContext);
                // On each successful run the preload flag is overwritten to match the current
                // config, true or false.
                if (cm.isPreloadBuildEnabled()) {
                    RegistrationStorage.getInstance(appContext).setPreloadEnabled(true);
                } else {
                    RegistrationStorage.getInstance(appContext).setPreloadEnabled(false);
                }
            }
            // Reached for every result, success or failure.
            detachFragment();
        }

        private void detachFragment() {
            TaskFragment temp = null;
            // Taking and clearing the reference under the lock lets only one caller get the
            // fragment; notifyFinished is then called outside the lock.
            synchronized (this) {
                temp = taskFragment;
                taskFragment = null;
            }
            if (temp != null) {
                temp.notifyFinished();
            }
        }

        @Override
        public void onProgress(int percentage) {
        }

        @Override
        public void onFailure(int errcode){
            
        }

        @Override
        public void onCancel(){
            
        }
    }

    /**
     * Consumes only the search key, by returning true, and lets every other key through; being
     * static, one instance serves every dialog.
     */
    private static final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(final DialogInterface iface, final int keyCode, final KeyEvent event)
        {
            return KeyEvent.KEYCODE_SEARCH == keyCode;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        final Activity activity = getActivity();
        if (activity == null) {
            return super.onCreateDialog(id);
        }

        // Id 1 is a progress dialog that the back key and outside touches cannot dismiss, because
        // it is not cancelable.
        if (1 == id)
        {
            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setTitle(R.string.ws_activation_prog_checking_account_title);
            dialog.setMessage(activity.getText(R.string.ws_configuration_msg));
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(searchKeyBlocker);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
        else if (2 == id)
        {
            // Id 2 is a no-internet alert titled with the stored display title; both its OK button
            // and the back key finish the activity.
            String msg = getString(R.string.ws_error_no_internet);
            String title = SettingsStore.getInstance(activity).getDisplayTitle();
            final Dialog dlg =  new AlertDialogCompat.AlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setButton(R.string.ok_string, 1,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton)
                        {
                            finishWithoutNetwork(activity);
                        }
                    }
            ).create();
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface iface, final int keycode, 
                        final KeyEvent event)
                {

                    boolean retVal = false;
                    // Back finishes the activity rather than just closing the dialog, and search
                    // is swallowed. Other keys return false and get default handling.
                    if (KeyEvent.KEYCODE_BACK == keycode) {
                        finishWithoutNetwork(activity);
                        retVal = true;
                    } else if (KeyEvent.KEYCODE_SEARCH == keycode) {
                        retVal = true;
                    }
                    return retVal;
                }
            });
            dlg.setCanceledOnTouchOutside(false);
            return dlg;
        } 

        // Any other id, like a detached fragment above, falls back to the superclass.
        return super.onCreateDialog(id);
    }

    private void finishWithoutNetwork(final Activity activity) {
        if (activity != null) {
            // Puts an "error" extra of 1 on the activity's intent before finishing; the activity
            // still finishes when getIntent returns null.
            Intent intent = activity.getIntent();
            if (Logger.isLoggable("DynamicBrandingUpgradeTaskFragment", Log.DEBUG)) {
            	Logger.debug("DynamicBrandingUpgradeTaskFragment", "finish activity for no network: ");
            }
            if (intent != null) {
                intent.putExtra("error", 1);
            }
            activity.finish();
        }
    }
}
