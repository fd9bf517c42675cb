/*
 * Decides whether the onboarding permissions screen must be shown before this task can be reported
 * finished. execute gathers five checks: monitor enabled (only when the monitor policy says
 * compatible), PermissionUtils required permissions, overlay access from M, the "sticky"
 * notification channel from O, and coarse plus fine location from O. A check that does not apply
 * to the running version counts as true. When all pass it calls notifyFinished at once; otherwise
 * a version-dependent subset of the checks chooses between notifyFinished and starting the
 * onboarding screen for result. onActivityResult then finishes the host activity.
 */
package com.zenrivio.permission.reminders.fragments;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MonitorChecker;
import com.zenrivio.notificationtray.StickyNotificationHelper;
import com.zenrivio.utils.PermissionUtils;

public class PermissionReminderTaskFragment extends TaskFragment{

    @Override
    public void execute() {
        boolean isCompatible = AppMonitorPolicy.getInstance(getContext()).isCompatible();
        // Defaults to true so that, on a device the monitor policy marks incompatible, monitor
        // state never blocks the task.
        boolean isGranted = true;
        if(isCompatible) {
            isGranted = MonitorChecker.getInstance(getContext()).isEnabled();
        }
        boolean locationPermission = PermissionUtils.hasRequiredPermissions(getActivity());
        // The overlay permission only needs checking from Marshmallow on;
        // below that it counts as granted.
        boolean isOverlayPermissionGranted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isOverlayPermissionGranted = true;
        } else {
            isOverlayPermissionGranted =
                    Settings.canDrawOverlays(getActivity());
        }

        boolean isStickyNotificationEnabled;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            isStickyNotificationEnabled=true;
        }else{
            // From O the user can disable a single notification channel, so the "sticky" channel
            // is checked by id.
            isStickyNotificationEnabled =StickyNotificationHelper.isChannelEnabled(getActivity(),"sticky");
        }
        boolean isLocationGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isLocationGranted = PermissionUtils.hasPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        } else
        {
            isLocationGranted = true;
        }
        // If any check is false, execution falls through to the per-version branches below.
        if (isGranted && locationPermission && isOverlayPermissionGranted && isStickyNotificationEnabled &&isLocationGranted) {
            notifyFinished();
            return;
        }

        // From O every check counts; any failure starts the onboarding screen with request code
        // 1051, which onActivityResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If we have all the required permissions then notify finished
            if (isGranted && locationPermission && isOverlayPermissionGranted && isStickyNotificationEnabled && isLocationGranted) {
                notifyFinished();
            }
            else {
                Intent intent= IntentFactory.createIntent(getActivity(),
                        "mcafee.intent.action.onboarding_permissions")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent,
                        1051);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // If we have all the required permissions then notify finished
            if (locationPermission && isOverlayPermissionGranted && isGranted) {
                // On API 22 to 25 the sticky-channel and location flags are always true, so only
                // required permissions, overlay and monitor decide; for example, API 23 with
                // overlay access denied starts the onboarding screen.
                notifyFinished();
            }
            else {
                Intent intent=IntentFactory.createIntent(getActivity(),
                        "mcafee.intent.action.onboarding_permissions")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent,
                        1051);
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // If we have all the required permissions then notify finished
            if (!locationPermission) {
                // On API 21 only the required-permissions check decides; a disabled monitor alone
                // does not start the screen.
                Intent intent= IntentFactory.createIntent(getActivity(),
                        "mcafee.intent.action.onboarding_permissions")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent,
                        1051);
            }
            else {
                notifyFinished();
            }
        }
        else {
            // Below API 21 nothing is requested and the task simply finishes.
            notifyFinished();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnedIntent) {
        // Only request code 1051 is handled; the result code and returned intent are not examined,
        // so any return from the onboarding screen finishes the activity.
        switch (requestCode) {
            case 1051:
            {
                // Returning from the onboarding permissions screen closes the activity
                getActivity().finish();
                break;
            }
        }
    }
}
