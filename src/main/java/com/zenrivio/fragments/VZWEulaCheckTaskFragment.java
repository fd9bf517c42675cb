/*
 * Decides, when the task fragment runs, whether the user must pass through the EULA welcome screen
 * first. execute reads registration storage, migration state and phone-state permission. It reads
 * an upgrade-EULA flag from a config file only when the package name matches one value. When the
 * conditions pass, it cancels the accept notification and finishes the task. Otherwise it
 * schedules a reject reminder, clears notifications and starts the welcome activity for a result.
 * onActivityResult completes the flow: an OK result for request 100001 records acceptance state
 * and finishes, and any other result relaunches the default activity stack target without
 * finishing the task.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.activities.VerizonWelcomeActivity;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.verizon.notifications.EulaAcceptNotification;
import com.zenrivio.verizon.notifications.EulaRejectNotification;
import com.zenrivio.verizon.notifications.NotificationHelper;
import com.zenrivio.verizon.notifications.UpgradeNotification;
import com.zenrivio.verizon.settings.VerizonSettings;

public class VZWEulaCheckTaskFragment extends TaskFragment {
    private static final String logTag = VZWEulaCheckTaskFragment.class.getSimpleName();
    @Override
    public void execute() {

        Activity activity = getActivity();
        // With no attached activity there is nothing to check, so the task simply finishes.
        if (activity != null) {
            RegistrationStorage store = RegistrationStorage.getInstance(activity);
            boolean isVzw = "com.renratro.android.verizon.vms".equals(getActivity().getPackageName());
            // Defaults to true, so only the matching package depends on the stored upgrade flag.
            boolean isUpgradeEULAAccepted = true;
            boolean isMigratedFromSnPBasic = LaunchIntents.isMigratedFromSnpBasic(getActivity());
            boolean hasPhonePermission = PermissionUtils.hasPhoneStatePermission(getActivity());
            if (isVzw) {
                ConfigFile configFile = (ConfigFile) new ConfigStorage(activity.getApplicationContext()).getStorage("grace.period.cfg");
                 // A missing key reads as false, which sends that package to the EULA screen until
                 // the flag is stored.
                 isUpgradeEULAAccepted = configFile.getBoolean("upgrade_eula_accepted", false);
            }
            Logger.debug(logTag, "isUpgradeEULAAccepted : " + isUpgradeEULAAccepted + " isMigratedFromSnPBasic : " + isMigratedFromSnPBasic + " hasPhonePermission : " + hasPhonePermission);
            // Passes if the app was migrated and has phone permission, if there is no registration
            // store, or if both EULA flags are accepted. For example, migrated without permission,
            // EULA accepted and upgrade flag false on the matching package fails all three checks,
            // so the EULA screen starts.
            if ((isMigratedFromSnPBasic && hasPhonePermission)||(store == null) || (store.isEulaAccepted() && isUpgradeEULAAccepted)) {
                cancelEulaAcceptNotification();
                notifyFinished();
            } else {
                scheduleEulaRejectNotification();
                clearNotifications();
                startEulaActivity(activity);
            }
        } else {
            notifyFinished();
        }
    }

    protected void startEulaActivity(Activity activity) {
      Logger.debug(logTag, "starting eula activity");
        Intent start = new Intent(activity.getApplicationContext(), VerizonWelcomeActivity.class);
        // SINGLE_TOP reuses the welcome activity if it is already on top instead of stacking a
        // second copy.
        start.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Forwards the host's launch extras so the welcome screen receives the same intent data.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            start.putExtras(bundle);
        }
        // Request code 100001 must match the check in onActivityResult.
        VZWEulaCheckTaskFragment.this.startActivityForResult(start, 100001);
    }
    private void cancelEulaAcceptNotification() {
        RegistrationStorage regStore = RegistrationStorage.getInstance(getActivity());
       // Acts only when storage reports the EULA accepted; a null store skips the block.
       if (regStore != null && regStore.isEulaAccepted()) {
            Logger.debug(logTag,"EULA accepted, so cancel EULAAcceptNotification, alarm and set EULA accepted time 0");
            UpgradeNotification upgradeNotification = new UpgradeNotification(getActivity());
            upgradeNotification.cancel();  // This is eula accept notification.
            upgradeNotification.resetAlarm();
            VerizonSettings settings = VerizonSettings.getInstance(getActivity());
            // Zero marks the accepted time as unset.
            settings.setEulaAcceptedTime(0);
        }
    }
    private void scheduleEulaRejectNotification() {
        setEulaTimeIfUnset();
        Logger.debug(logTag, "Scheduling EULARejectNotification");
        EulaRejectNotification rejectNotification = new EulaRejectNotification(getActivity());
        rejectNotification.schedule();
    }
    private void setEulaTimeIfUnset() {
        VerizonSettings settings = VerizonSettings.getInstance(getActivity());
        long eulaSetTime = settings.getEulaTime();
        // Zero means unset; an existing time is kept, so repeated executes preserve the first
        // recorded prompt time.
        if (eulaSetTime == 0) {
            long time = System.currentTimeMillis();
            settings.setEulaTime(time);
        }
    }
    private void cancelEulaRejectNotification() {
        RegistrationStorage regStore = RegistrationStorage.getInstance(getActivity());
       if (regStore.isEulaAccepted()) {
            Logger.debug(logTag, "EULA accepted. So cancel EULARejectNotification alarm");
            EulaRejectNotification eulaRejectNotification = new EulaRejectNotification(getActivity());
            eulaRejectNotification.cancel();
            VerizonSettings settings = VerizonSettings.getInstance(getActivity());
            // Resetting to zero lets setEulaTimeIfUnset record a new time if the EULA is prompted
            // again.
            settings.setEulaTime(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result, including a cancelled screen, takes the else branch.
        if ((requestCode == 100001) && (resultCode == Activity.RESULT_OK)) {
            setEnrollmentDataIfNeeded();
            cancelEulaRejectNotification();
            handleEulaNotifications();
            NotificationHelper.onEulaAccepted(getActivity());
            notifyFinished();
        } else {
            Activity activity = getActivity();
            if (null != activity) {
                // notifyFinished is not called on this path; the app relaunches at the default
                // activity stack target instead.
                ActivityStackLauncher launcher = new ActivityStackLauncher(activity.getApplicationContext());
                launcher.launch(ActivityStackTarget.DEFAULT);
            }
        }
    }

    private void handleEulaNotifications() {
        EulaAcceptNotification eulaAcceptNotification = new EulaAcceptNotification(getActivity());
        eulaAcceptNotification.show();
    }

    private void setEnrollmentDataIfNeeded() {
        RegistrationStorage regStore = RegistrationStorage.getInstance(getActivity());
        boolean isEnrollmentDataSet = regStore.isEnrollmentDataSet();
        // Enrollment data is set only when storage says it is missing, so later acceptances skip
        // the call.
        if (!isEnrollmentDataSet) {
            CSPUtility.invokeSetEnrollmentData(this.getActivity());
        }

    }

    private void clearNotifications() {
        NotificationHelper.clearNotifications(getActivity());
    }
}
