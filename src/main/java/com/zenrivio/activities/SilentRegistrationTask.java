/*
 * Runs a device registration in the background and asks the user for something only when a
 * permission or the phone number is missing. execute reads the OOBE-started flag: if it is already
 * set, the task refreshes OOBE state, may check the license and finishes at once. Otherwise the
 * task registers itself as the RegistrationManager listener and then does one of four things:
 * shows progress for a run already under way, opens the permissions guide, opens phone-number
 * collection, or starts registration on BackgroundExecutor. onActivityResult resumes the flow
 * after the two launched screens, using request codes 10005 and 13124. Results arrive in
 * onRegistrationResult, and every outcome ends on TaskRunner by dismissing the dialog, detaching
 * the listener and calling notifyFinished.
 */
package com.zenrivio.activities;

import android.content.Context;
import android.content.Intent;

import com.elmetor.analytics.api.Track;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.identity.ui.dialog.IdentityProgressDialog;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.oobe.BackgroundRegistrationError;
import com.zenrivio.oobe.RegistrationInfo;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.PhoneStateChecker;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.permissions.activities.ConsolidatedPermissionsGuideActivity;
import com.zenrivio.oobe.RegistrationManager;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizonoobe.OobeManager;
import com.zenrivio.verizonoobe.OobeRegistrationRequest;
import com.zenrivio.verizonoobe.RegistrationListener;
import com.zenrivio.verizonoobe.RegistrationRequest;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import io.reactivex.functions.BiFunction;

public class SilentRegistrationTask extends TaskFragment implements RegistrationListener {

    private static final String TAG = SilentRegistrationTask.class.getSimpleName();

    /**
     * Assigned only in startRegistration, so it stays null when execute takes the OOBE-started
     * branch; onRegistrationFailure, onDestroy and the request and info factories all read it.
     */
    protected Context context;
    private IdentityProgressDialog progressDialog;
    private RegistrationManager registrationManager;

    @Override
    public void execute() {

        Logger.info("SilentRegistrationTask","Execute");

        // When the flag is already true, no registration is attempted and the task finishes
        // synchronously inside execute.
        final boolean isOOBEStarted = VerizonSettings.getInstance(getActivity()).isOobeStarted();
        Logger.debug(TAG, "isOOBEStarted = " + isOOBEStarted);
        if (!isOOBEStarted) {
            startRegistration();
        } else {
            refreshOobeState();
            checkLicenseState();
            notifyFinished();
        }
    }

    private void checkLicenseState() {
        // A license type of 2 skips the check; any other value triggers one.
        if (ConfigManager.getInstance(getActivity()).getLicenseTypeSafe() != 2) {
            LicenseManager.getInstance(getActivity()).checkLicense();
        }
    }

    private void refreshOobeState() {
        OobeManager.getInstance(getActivity()).refreshState();
    }

    private void startRegistration() {
        // The application context is stored here and used by later callbacks and by onDestroy.
        context = getActivity().getApplicationContext();
        registrationManager = RegistrationManager.getInstance(getActivity());
        // The listener is attached before the in-progress check, so a run started elsewhere still
        // reports its result to this task.
        registrationManager.setRegistrationListener(this);

        // If a run is already going, only the dialog is shown and no second run starts; the task
        // then finishes through the listener callback.
        if (registrationManager.isRegistrationInProgress()) {
            showProgressDialog();
        } else {
            // hasPhoneStatePermission also launches the permissions guide when it returns false;
            // the flow then continues in onActivityResult with code 10005.
            if (hasPhoneStatePermission()) {
                // The base hook always returns true, so the direct runRegistration branch is
                // reached only when a subclass overrides it to return false.
                if(shouldProceedAfterPermission()){
                    startMdnFlow();
                }else {
                    runRegistration();
                }
            }
        }
    }

    private boolean hasPhoneStatePermission() {
        boolean hasPhoneStatePermission = true;
        if(!PermissionUtils.hasPhoneStatePermission(context)) {
            hasPhoneStatePermission = false;
            launchPermissionsGuide();
        }
        return hasPhoneStatePermission;
    }

    private void startMdnFlow() {
        PhoneStateChecker psc =
                new PhoneStateChecker(getActivity());
        // Registration starts directly if collection was skipped, is not supported, or the number
        // is already known; only otherwise is the collection screen opened.
        if (VerizonSettings.getInstance(getActivity()).isMdnCollectionSkipped() ||
                !psc.isMdnCollectionSupported() ||
                psc.hasMdn()) {
            runRegistration();
        } else {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    startMdnCollection();
                }
            });

        }
    }

    private void startMdnCollection() {
        Intent intent = new Intent(getActivity(), MDNCollectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 13124 is matched in onActivityResult, which starts registration whatever
        // resultCode the screen returns.
        startActivityForResult(intent, 13124);
    }


    /**
     * Called from the main flow and also from a BackgroundExecutor thread after MDN collection,
     * which is why the dialog is always posted through TaskRunner.
     */
    private void runRegistration() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        });
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The task, registration info, result function and request all come from
                // overridable hooks, so subclasses can change any of them without touching this
                // flow.
                registrationManager.startRegistration(getRegistrationTask(), createRegistrationCallback(), createRegistrationResultFunction(),createRegistrationRequest());
            }
        });
    }

    protected RegistrationInfo createRegistrationCallback() {
       // Passes null as the second argument; despite its name, this hook returns the
       // RegistrationInfo for the run.
       return MdnResolver.createRegistrationInfo(context, null);
    }

    private void showProgressDialog() {
        // The dialog is created once and reused, so repeated calls only show it again.
        if (progressDialog == null) {
            progressDialog = new IdentityProgressDialog(getActivity());
        }
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onOobeRegistrationStarted() {
        Logger.debug(TAG, "onOOBERegistrationStarted");
    }

    @Override
    public void onRegistrationResult(BackgroundRegistrationError.ResultCode result) {
        // Success, ALREADY_REGISTERED and ERROR_ALREADY_ACTIVATED all count as success.
        // ERROR_PREVIOUS_CALL_RUNNING and REG_IN_PROGRESS map to 2, ERROR_NETWORK maps to 1, and
        // any other code maps to 0; the failure handler only logs this number.
        switch (result) {
            case ERROR_ALREADY_ACTIVATED:
            case ALREADY_REGISTERED:
            case SUCCESS:
                onRegistrationSuccess();
                break;
            case ERROR_PREVIOUS_CALL_RUNNING:
            case REG_IN_PROGRESS:
                onRegistrationFailure(2);
                break;
            case ERROR_NETWORK:
                onRegistrationFailure(1);
                break;
            default:
                onRegistrationFailure(0);
                break;
        }
    }

    protected void onRegistrationSuccess() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                // Detaching the listener stops the manager from calling back into this task after
                // it has finished.
                if (registrationManager != null) {
                    registrationManager.setRegistrationListener((RegistrationListener) null);
                }
                Logger.debug(TAG, "onSuccess");
                notifyFinished();
            }
        });
    }

    protected void onRegistrationFailure(final int error) {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                Logger.debug(TAG, "onFailure = " + error);
                if (registrationManager != null) {
                    registrationManager.setRegistrationListener((RegistrationListener) null);
                }
                // A license check runs only if none has been recorded yet; this uses the stored
                // application context.
                if (SettingsStore.getInstance(context).isLicenseChecked()) {
                } else {
                    LicenseManager.getInstance(context).checkLicense();
                }
                // The task finishes on failure too, so the caller never waits on a failed
                // registration.
                notifyFinished();
            }
        });
    }

    protected void launchPermissionsGuide() {
        Intent intent = new Intent(getActivity(), ConsolidatedPermissionsGuideActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 10005);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the guide closes, denied permissions are reported and tracked. Phone-state
        // permission is then checked again: if granted, the flow continues to MDN only when the
        // hook allows it; if denied, a toast is shown and the task finishes.
        if (requestCode == 10005) {
            PermissionUtils.reportPermissions(getActivity(), "Registration",
                    PermissionUtils.getDeniedPermissions(getActivity(),PermissionUtils.getRequiredPermissions(
                            context)), null);

            trackPhoneStatePermissions();

            if(PermissionUtils.hasPhoneStatePermission(getActivity())) {
                Logger.debug(TAG,"Phone State Permission Granted");
                if(shouldProceedAfterPermission()) {
                    startMdnFlow();
                }
            } else {
               showNoPermissionsToast();
            }
        } else if (requestCode == 13124) {
            // runRegistration is entered from a background thread here; its dialog step still
            // posts to TaskRunner.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runRegistration();
                }
            });

        }
    }

    private void showNoPermissionsToast() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                MessageToast.makeText(getRegistrationTask().getActivity(), R.string.ws_no_permissions_tips, 1).show();
                // When the permission is denied, the task finishes without attempting
                // registration.
                getRegistrationTask().notifyFinished();
            }
        });
    }

    /**
     * Clears the OOBE-started flag that execute reads.
     */
    @Override
    public void onDestroy() {
        // context is null on the OOBE-started path, so the flag is cleared only when this task
        // went through startRegistration.
        if (context != null) {
            VerizonSettings.getInstance(context).setOobeStarted(false);
        }
        super.onDestroy();
    }

    protected BiFunction<BackgroundRegistrationError.ResultCode, OobeManager, Void> createRegistrationResultFunction() {
        // Forwards the result to OobeManager.handleRegistrationResult and returns null to satisfy
        // the Void type; its parameter named context shadows the field.
        return new BiFunction<BackgroundRegistrationError.ResultCode, OobeManager, Void>() {
            @Override
            public Void apply(BackgroundRegistrationError.ResultCode resultCode, OobeManager context) throws Exception {
                OobeManager.handleRegistrationResult(resultCode, context);
                return null;
            }
        };
    }

    protected RegistrationRequest createRegistrationRequest() {
        return new OobeRegistrationRequest(context);
    }

    private void trackPhoneStatePermissions() {
        // Both permission states are recorded as the strings "true" or "false" in one
        // user-attribute update.
        final String read_phone_state = PermissionUtils
                .hasPermission(getActivity(), "android.permission.READ_PHONE_STATE") ? "true" : "false";
        final String read_privileged_phone_state = (PermissionUtils.hasPermission(getActivity(),
                "android.permission.READ_PRIVILEGED_PHONE_STATE")) ? "true" : "false";
        Track.userAttribute().dataSet("DefaultDataSet")
                .add("has_permission_read_phone_state", read_phone_state)
                .add("has_permission_read_privileged_phone_state", read_privileged_phone_state)
                .finish();
    }

    /**
     * Hook used as the task passed to the manager and as the source of the activity for the toast.
     */
    protected SilentRegistrationTask getRegistrationTask(){
        return this;
    }

    protected boolean shouldProceedAfterPermission() {
        return  true;
    }

}
