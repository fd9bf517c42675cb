/*
 * Controls the upgrade or login item in the action bar, and opens the matching screen when that
 * item is tapped. onPrepareOptionsMenu looks up the item and sets its title and visibility from
 * the registration preference, forced-registration config, paid-user status and the static
 * isSummaryScreen flag. It then routes taps on the item's action view to takeAction. takeAction
 * sends a payment-trigger report and starts either the post-registration activity or phone
 * activation, and the actionInProgress flag blocks repeat taps. The fragment adds itself as a
 * license listener in onResume and removes itself in onDestroy; a license change posts a
 * background refresh for the host activity.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.ViewBackgrounds;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class LogInActionBarFragment extends MenuFragment implements LicenseListener {
    /**
     * Static, so every instance shares one value; while it is true, onPrepareOptionsMenu hides the
     * item for users who are not paid.
     */
    public static boolean isSummaryScreen;
    private MenuItem upgradeMenuItem = null;
    /**
     * Set by the first takeAction call that passes the guard, and cleared only by
     * onPrepareOptionsMenu and onResume, so a double tap starts one activity.
     */
    private boolean actionInProgress = false;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilding the menu clears the guard, so the rebuilt item accepts a tap again.
        actionInProgress = false;

        Logger.d("LogInActionBarFragment", "onPrepareOptionsMenu");
        upgradeMenuItem = menu.findItem(R.id.menu_item_upgrade);
        // This runs after upgradeMenuItem is looked up, so it works on the item of this menu.
        updateMenuItem();

        final View actView = upgradeMenuItem.getActionView();
        // These branches run after updateMenuItem and overwrite the visibility it chose. For
        // example, a FORCE_REGISTRATION hide becomes visible again on a non-summary screen. A paid
        // user whose item has no action view takes the else branch.
        if (ODTUtils.isPaidUser(getActivity()) && (actView != null)) {
            Logger.d("LogInActionBarFragment", "mItem visibility is false");
            actView.setVisibility(View.INVISIBLE);
            upgradeMenuItem.setVisible(false);
        }  else {
            Logger.d("LogInActionBarFragment", "Else condition");
            if (isSummaryScreen) {
                Logger.d("LogInActionBarFragment", "isSummaryScreen si true visibility of menu item is false");
                upgradeMenuItem.setVisible(false);
            } else {
                Logger.d("LogInActionBarFragment", "isSummaryScreen si false visibility of menu item is true");
                upgradeMenuItem.setVisible(true);
            }
            if (actView != null) {
                actView.setVisibility(View.VISIBLE);
            }
        }

        // Taps on a custom action view go to this listener, so it is set again on each preparation
        // to call takeAction.
        if (actView != null) {
            actView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeAction();
                }
            });
        }
        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Visibility comes from FORCE_REGISTRATION first. The title then depends on user_registered,
     * and registered users on API levels below HONEYCOMB_MR2 get the item hidden instead of
     * retitled.
     */
    private void updateMenuItem() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (upgradeMenuItem != null) {
            if (ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                upgradeMenuItem.setVisible(false);
            } else {
                upgradeMenuItem.setVisible(true);
            }

            if (PreferenceReader.getBoolean(activity, "user_registered")) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    upgradeMenuItem.setVisible(false);
                } else {
                    upgradeMenuItem.setTitle(R.string.ws_payment_sub_info);
                }
            } else {
                upgradeMenuItem.setTitle(R.string.main_menu_login);
            }
        }
    }

    @Override
    public boolean takeAction() {
        // This runs before the guard, so repeated taps still reach checkReportEvent.
        checkReportEvent();

        if (actionInProgress) {
            return false;
        }

        // The flag is set before the activity check, so a detached fragment keeps it set until the
        // next menu preparation or resume.
        actionInProgress = true;
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        Intent intent = null;

        reportPaymentTrigger("Home screen - upgrade", activity);

        // Registered users go to the post-registration action. Others get the activation intent
        // with trigger_id 4, and the post-registration action is passed under
        // action_after_activation.
        if (PreferenceReader.getBoolean(activity, "user_registered")) {
            final String action = CommonPhoneUtils.getPostRegistrationIntent(activity).getAction();
            if (!TextUtils.isEmpty(action)) {
                intent = IntentFactory.create(activity, action);
            }
        } else {
            final String action = QuaveVexIntents.ACTIVATE_PHONE.toString();
            if (!TextUtils.isEmpty(action)) {
                intent = IntentFactory.create(activity, action);
                Bundle activateFeatureArgs = new Bundle();
                activateFeatureArgs.putInt("trigger_id", 4);
                activateFeatureArgs.putString(
                        "action_after_activation",
                        CommonPhoneUtils.getPostRegistrationIntent(activity).getAction());
                intent.putExtras(activateFeatureArgs);

            }
        }
        // An empty action leaves intent null, so nothing starts and false is returned.
        if (intent == null) {
            return false;
        }
        startActivity(intent);

        return true;
    }

    /**
     * Builds an "event" report only while the report session is enabled. entryPoint fills the
     * trigger field, and both interactive and userInitiated are always "true".
     */
    public static void reportPaymentTrigger(final String entryPoint, Context context) {
        final ReportSession repSession = new ReportSessionImpl(context);
        if (repSession.isEnabled()) {
            final Report report = ReportFactory.createReport("event");
            report.putField("event", "payment_flow_trigger");
            report.putField("feature", "General");
            report.putField("category", "Payment");
            report.putField("action", "Payment Triggered");
            report.putField("trigger", entryPoint);
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            repSession.send(report);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new LicenseManager is made on each call, so registration is tied to this listener and
        // not to the manager object.
        new LicenseManager(getActivity()).addListener(this);
        actionInProgress = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new LicenseManager(getActivity()).removeListener(this);
    }

    @Override
    public void onLicenseChanged() {
        Logger.d("LogInActionBarFragment", "onLicenseChanged");
        // The activity is captured before posting, and the runnable checks it for null because the
        // fragment may be detached by then.
        final Activity activity = getActivity();

        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    ViewBackgrounds.refresh(activity);
                }
            }
        });
    }
}
