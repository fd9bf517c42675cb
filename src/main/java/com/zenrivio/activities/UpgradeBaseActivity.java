package com.zenrivio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.verizon.models.AbstractBaseResponse;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Base of the screens of the upgrade flow, and the flow itself: after an update of the app (its
 * upgrade flow, set by the package-replaced receiver) a user who is not activated is offered the
 * upgrade (purchase) screen once; its answer is recorded (done, and skipped when nothing was
 * bought) and the step that asked for it goes on.
 */
public abstract class UpgradeBaseActivity extends BaseActivity {

    private static final String TAG = UpgradeBaseActivity.class.getSimpleName();

    /** The request code of the upgrade screen. */
    static final int REQUEST_UPGRADE = 4101;

    /** The request a screen of the flow sends to the backend (none by default), and its answer. */
    public AbstractBaseResponse buildRequest(Object request) throws Exception {
        return null;
    }

    public void onResponseReceived(Object request, AbstractBaseResponse response) {
    }

    public void onResponseError(Object request, AbstractBaseResponse response) {
    }

    /**
     * The upgrade is still to offer: the app was updated, the user is not activated and has not had
     * the screen yet.
     */
    private static boolean isUpgradeDue(Context context) {
        SettingsStore settings = SettingsStore.getInstance(context);
        return VerizonSettings.getInstance(context).isUpgradeFlowActive() && !settings.isActivated()
                && !settings.isUpgradeFlowDone();
    }

    /**
     * Opens the upgrade screen for a result (from the fragment when there is one, else from the
     * activity) when it is due. False when nothing was opened.
     */
    public static boolean startUpgrade(Activity activity, Fragment fragment) {
        Activity host = fragment != null ? fragment.getActivity() : activity;
        if (host == null || !isUpgradeDue(host)) {
            return false;
        }
        Intent intent = CommonPhoneUtils.getPurchaseIntent(host);
        SettingsStore.getInstance(host).setUpgradePurchasePending(true);
        Logger.debug(TAG, "Opening the upgrade screen: " + intent.getAction());
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUEST_UPGRADE);
        } else {
            activity.startActivityForResult(intent, REQUEST_UPGRADE);
        }
        return true;
    }

    /**
     * Takes the upgrade screen's answer: the flow is done, skipped unless the screen reports
     * success, and a task step that asked for it finishes. False for any other result.
     */
    public static boolean handleUpgradeResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_UPGRADE || fragment.getActivity() == null) {
            return false;
        }
        SettingsStore settings = SettingsStore.getInstance(fragment.getActivity());
        settings.setUpgradePurchasePending(false);
        settings.setUpgradeFlowResult(true, resultCode != Activity.RESULT_OK);
        if (fragment instanceof TaskFragment) {
            ((TaskFragment) fragment).notifyFinished();
        }
        return true;
    }

    /** The upgrade screen was opened and has not answered. */
    public static boolean isPurchasePending(Context context) {
        return SettingsStore.getInstance(context).isUpgradePurchasePending();
    }

    /** Opens the upgrade screen again, outside the flow's result. */
    public static void launchUpgradeScreen(Context context) {
        Intent intent = CommonPhoneUtils.getPurchaseIntent(context);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The main screen (the dashboard). */
    public static void launchMainScreen(Activity activity) {
        DashboardActivity.launch(activity);
    }

    /** Continues the flow after one of its screens: the upgrade screen when it is due. */
    public static boolean launchNextStep(Activity activity) {
        if (!isUpgradeDue(activity)) {
            return false;
        }
        launchUpgradeScreen(activity);
        return true;
    }

    /**
     * Leaving a screen of the flow in the registration flow: the next step when there is one (and
     * the screen closes). False when there is none.
     */
    public static boolean handleExit(Activity activity) {
        if (!launchNextStep(activity)) {
            return false;
        }
        activity.finish();
        return true;
    }

    /** Starts the setup again from the app's start (the splash and its steps). */
    public static void launchSetupFlow(Activity activity) {
        activity.startActivity(QuaveVexIntents.SHOW_SPLASH.getIntentObj(activity));
    }
}
