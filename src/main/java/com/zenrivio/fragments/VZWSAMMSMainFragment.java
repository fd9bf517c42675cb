/*
 * Drives the web security pane through an accessibility guide, a popup and a reminder dialog. On
 * creation it either launches the guide activity or, when the guide is skipped or has just
 * relaunched this screen, evaluates whether to show the popup. Confirming the popup pushes the
 * global web-protection setting into the child preferences fragment and can chain to the reminder
 * dialog, whose "no" button turns reminders off for good. Which steps run depends on the
 * site-advisor component flag, the stored "protection" value, the accessibility check and whether
 * the fragment is being restored.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.mmssuite.SAComponentHolder;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.PopBackStackListener;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.verizon.rating.AppRatingPrompt;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

/*
 * Web security pane: shows the accessibility guide when needed and the
 * protection reminder dialogs.
 */
public class VZWSAMMSMainFragment extends SubPaneFragment implements PopBackStackListener {

    /**
     * True when onCreate received saved state; a restored fragment never shows the popup again.
     */
    protected boolean restoringState;
    WebProtectionSettings preferencesFragment;
    /**
     * Stays false unless onInitializeAttributes runs before onCreate, and when false the guide,
     * the popup and the storage agent are all skipped.
     */
    private boolean siteAdvisorEnabled = false;
    /**
     * Set only when site advisor is enabled; while null, needsAccessibilityGrant returns false and
     * the reminder dialog omits its message.
     */
    private SAComponentHolder storageAgent = null;
    private TextView titleView;
    private TextView subtitleView;
    private boolean launchedFromAccessibility = false;
    /**
     * Cleared the first time the guide is launched, so one fragment instance starts the guide at
     * most once.
     */
    private boolean accessibilityGuidePending = true;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        this.mAttrLayout = R.layout.sa_web_preferences;

        siteAdvisorEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(context
                .getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before the null-activity return so restoration is recorded even when the rest
        // of setup is skipped.
        restoringState = (savedInstanceState != null);
        final Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        if (siteAdvisorEnabled) {
            storageAgent = SAStorageAgent.getSettingsStorage(activity);
        }

        final Intent intent = activity.getIntent();
        // A normal entry tries the guide first; if the guide starts, the reminder logic waits for
        // onActivityResult. When the guide relaunched this screen, the extra is true and the
        // reminder logic runs at once.
        if (!intent.getBooleanExtra("accessibility:self_launch", false)) {
            if (!showAccessibilityGuide(activity)) {
                handleAccessibilityReturn(true);
            }
        } else {
            // Reset the self-launch extra before handling the return
            intent.putExtra("accessibility:self_launch", false);
            handleAccessibilityReturn(true);
        }
        setActivityTitle(getString(R.string.web_security_title));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferencesFragment = (WebProtectionSettings) getChildFragmentManager()
                .findFragmentById(R.id.preferences_fragment);
        titleView = view.findViewById(R.id.banner_title_web_security);
        subtitleView = view.findViewById(R.id.banner_sub_title_web_security);

        titleView.setText(R.string.title_web_security_overview);
        subtitleView.setText(R.string.web_security_desc);
    }

    /**
     * Returns true only when the stored "protection" flag is set and
     * DeviceAdminChecker.isAccessibilityDisabled reports false; a null context or storage agent
     * gives false.
     */
    private boolean needsAccessibilityGrant(Context context) {
        if (context != null && storageAgent != null) {
            boolean hasDevicePriv = DeviceAdminChecker.isAccessibilityDisabled(context);
            if (storageAgent.getBoolean("protection", false)
                    && hasDevicePriv == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches only when the guide is still pending, the accessibility check reports true and site
     * advisor is enabled. It returns whether the guide was started, so the caller knows to wait
     * for its result.
     */
    protected boolean showAccessibilityGuide(Activity activity) {
        final boolean hasDevicePriv = DeviceAdminChecker.isAccessibilityDisabled(activity);
        if (accessibilityGuidePending && hasDevicePriv && siteAdvisorEnabled) {
            // Marks protection as on in the background, so the stored value may lag the launch of
            // the guide.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SAStorageAgent.getSettingsStorage(activity)
                            .edit()
                            .putBoolean("protection", true)
                            .apply();
                }
            });
            accessibilityGuidePending = false;
            final Intent guideIntent = IntentFactory.createIntent(activity,
                    "mcafee.intent.action.accessibility_guide");
            int iconResId = R.drawable.accessibility_icon_general;
            guideIntent.putExtra("icon", iconResId);
            String title = getString(R.string.sa_as_guide_title);
            guideIntent.putExtra("title", title);
            String description = getString(R.string.sa_as_guide_description);
            guideIntent.putExtra("desc", description);
            // The guide gets this intent as its base activity; its self-launch extra sends the
            // relaunched screen down the direct-return path in onCreate.
            final Intent intent = new Intent("mcafee.vzw.intent.action.main.sa");
            intent.putExtra("accessibility:self_launch", true);
            guideIntent.putExtra("base-activity", intent);
            String appName = activity.getString(R.string.app_short_name);
            guideIntent.putExtra("product-name", appName);

            String initFeature = "Web Protection";
            guideIntent.putExtra("initiate-feature", initFeature);
            String accessibilitySteps = getString(R.string.steps_enable_accessibility);
            // Fills the steps template with the short app name, given as the only argument.
            String steps = StringFormatter.format(accessibilitySteps, new String[]{appName});
            guideIntent.putExtra("steps", steps);
            int intentFlags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            guideIntent.setFlags(intentFlags);
            guideIntent.putExtra("is-single-feature", true);
            int requestCode = 2;
            // Request code 2 is the value onActivityResult checks to resume the reminder flow.
            startActivityForResult(guideIntent, requestCode);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isAppRatingEnabled = VerizonSettings.getInstance(getActivity()).isAppRateDialogToShow();
        Logger.debug("VZWSAMMSMainFragment", "isAppRateDialogToShow :" + isAppRatingEnabled);
        FragmentActivity ctx = getActivity();
        // The rating prompt needs a live activity, so it is skipped when the fragment is detached
        // even if the flag is set.
        if (isAppRatingEnabled && ctx != null) {
                Logger.debug("VZWSAMMSMainFragment", "AppReviewRating call");
                new AppRatingPrompt(ctx).show();
        }
    }

    /**
     * Records whether the accessibility flow was handled and, if so, shows the
     * reminder when needed.
     * 
     * @param launchedFromAccessibility <code>true</code> to show the reminder if needed
     */
    private void handleAccessibilityReturn(boolean launchedFromAccessibility) {
        // Every shown caller passes true, so the reminder check runs on each path.
        this.launchedFromAccessibility = launchedFromAccessibility;
        if (launchedFromAccessibility) {
            // Failures while building or showing the popup are logged and swallowed so creation
            // and result handling continue.
            try {
                showReminderIfNeeded();
            } catch (Exception e) {
                Logger.error("VZWSAMMSMainFragment", "error", e);
            }
        }
    }
    private boolean reminderAllowed = true;

    private void showReminderIfNeeded() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        boolean needsAccessibilityGrant = needsAccessibilityGrant(context);
        // Reset on each check; the popup's OK handler reads it before chaining to the reminder
        // dialog.
        reminderAllowed = true;
        // Dialog 1 is the popup; it needs reminders on, no restored state, site advisor enabled
        // and no pending accessibility grant.
        if (isReminderEnabled() == true && this.restoringState == false
                && siteAdvisorEnabled && needsAccessibilityGrant == false) {
            this.showDialog(1);
        }
    }

    protected boolean isReminderEnabled() {
        final SharedPreferences mSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.getActivity());
        // A missing key counts as enabled, so reminders are on until disableReminder writes false.
        boolean isReminderNeeded = mSharedPrefs.getBoolean(
                "sa_pref_protection_show_reminder_key", true);
        return isReminderNeeded;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 is the popup and id 4 the reminder; any other id yields no dialog.
        switch (id) {
            case 1:
                return createPopupDialog();

            case 4:
                return createReminderDialog();
            default:
                return null;
        }
    }

    protected Dialog createReminderDialog() {
        final FragmentActivity context = getActivity();
        if (context == null) {
            return null;
        }
        AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(
                context);
        builder.setStyle(1);
        // Without a storage agent the grant is treated as needed, which leaves the dialog with
        // only its buttons.
        final boolean needsAccessibilityGrant = (storageAgent != null) ? needsAccessibilityGrant(context)
                : true;
        if (needsAccessibilityGrant == false) {
            builder.setMessage(R.string.web_security_reminder_dialog_msg);
        }
        // Not cancelable, so the dialog closes only through "later" or "no".
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sa_security_reminder_dialog_btn_later,
                0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // "No" writes the preference that isReminderEnabled reads, so later checks skip the popup.
        builder.setNegativeButton(R.string.sa_security_reminder_dialog_btn_no,
                1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableReminder();
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    protected void disableReminder() {
        final SharedPreferences mSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.getActivity());
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("sa_pref_protection_show_reminder_key", false);
        // commit writes synchronously, so the flag is stored before the dialog closes.
        editor.commit();
    }

    private Dialog createPopupDialog() {
        final Activity context = this.getActivity();
        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sa_popup_auto_preference, null);
        builder.setCancelable(false);
        TextView okButton = view.findViewById(R.id.okButtonPrimaryDialog);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grant check and global setting are read only after dismissal, so they
                // reflect the state at the moment OK is pressed.
                dismissDialog(1);
                final boolean accessibilityGrantMissing = needsAccessibilityGrant(context);
                boolean globalEnabled = SettingsStore.getInstance(getActivity()
                        .getApplicationContext()).isWebProtectionEnabled();
                // Copies the global web-protection setting into the child preferences screen.
                applyWebProtectionState(globalEnabled);
                if (reminderAllowed == true && accessibilityGrantMissing == false) {
                    // If reminders are enabled, show the reminder dialog
                    showDialog(4);
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    private void applyWebProtectionState(boolean globalEnabled) {
        // The child is looked up in onViewCreated; if it was not found, the state is not applied.
        if (this.preferencesFragment != null) {
            this.preferencesFragment.setProtectionEnabled(globalEnabled);
        }
    }

    @Override
    public void onPopBackStack() {
    }

    public void setActivityTitle(String strTitle) {
        getActivity().setTitle(strTitle);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the guide's request code resumes the reminder flow; other results are passed to the
        // superclass alone.
        if (requestCode == 2) {
            handleAccessibilityReturn(true);
        }
    }

}
