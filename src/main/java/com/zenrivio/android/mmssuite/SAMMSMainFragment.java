/*
 * Shows a main protection screen with a status row for web protection and one for Wi-Fi
 * protection, and uses dialogs to prompt the user to turn either one back on.
 * onInitializeAttributes reads which features exist from MSSComponentConfig. That result decides
 * in onCreate whether storageAgent and wifiSettings are loaded, and isWebProtectionActive and
 * isWifiProtectionActive report a feature as off when its store is null. onCreate runs a start-up
 * chain (permission tutorial, accessibility guide, reminder check), and each step hands off to the
 * next through onActivityResult request codes 10004 and 2. Between onStart and onStop the fragment
 * listens to both stores and to WifiHelper, and redraws the rows and the Wi-Fi panel when a
 * protection key or the network risk changes.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.sa.resources.R;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.network.WifiConnection;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.MSSComponentConfig;

public class SAMMSMainFragment extends SubPaneFragment
        implements ConfigFile.Listener, WifiHelper.Listener {
    private static final String TAG = "SAMMSMainFragment";
    /**
     * Dialog ids passed to showDialog and removeDialog and mapped back to builders in
     * onCreateDialog; each one must stay distinct.
     */
    private static final int SHOW_DIALOG_WEB_PROTECTION_OFF = 1;
    private static final int SHOW_DIALOG_WIFI_SECURITY_OFF = 2;
    private static final int SHOW_DIALOG_ALL_SECURITY_OFF = 3;
    private static final int SHOW_DIALOG_REMINDER = 4;

    /**
     * Stays null unless siteAdvisorEnabled was true when onCreate ran, so every use checks for
     * null first.
     */
    private SAComponentHolder storageAgent = null;
    protected ConfigFile wifiSettings = null;
    /**
     * Last state drawn in the web row; updateSaState compares against it so the row is redrawn
     * only when the state changes or a redraw is forced.
     */
    private boolean saStateOn = false;
    /**
     * Last state drawn in the Wi-Fi row, used by updateWifiState in the same way saStateOn is used
     * for the web row.
     */
    private boolean wifiStateOn = false;
    /**
     * True when onCreate received a saved bundle; showReminderIfNeeded then shows nothing, so
     * recreating the fragment does not pop the reminder up again.
     */
    protected boolean savedStateRestored;
    protected boolean wifiProtectionEnabled = false;
    private boolean siteAdvisorEnabled = false;
    /**
     * Decides whether the Done and OK handlers chain into the reminder dialog.
     * showReminderIfNeeded sets it to true and onProtectionClicked sets it to false.
     */
    protected boolean reminderEnabled = true;
    /**
     * Allows the accessibility guide to be launched at most once per fragment instance.
     */
    private boolean accessibilityGuidePending = true;
    private boolean reminderCheckRequested = false;
    private boolean reserved = false;

    protected boolean reminderDismissed = false;

    private ImageView saIndicator;
    private TextView saState;

    private ImageView wifiIndicator;
    private TextView wifiState;

    // sa-wifi status panel
    private ViewGroup saWifiStatePanel;
    private ImageView saWifiStateIndicator;
    private TextView saWifiState;

    /**
     * Shared WifiHelper instance. It supplies the current risk for refreshWifiStatus and delivers
     * the network callbacks while the fragment is started.
     */
    private WifiHelper wifiMonitor;

    @Override
    protected void onInitializeAttributes(Context context) {
        // The feature flags are read here, before onCreate, because onCreate uses them to decide
        // which settings stores to load.
        super.onInitializeAttributes(context);

        Logger.debug(TAG, "onInitializeAttributes");

        mAttrFeature = context.getString(R.string.feature_sa_mainpage);
        mAttrName = context.getString(R.string.feature_sa);
        mAttrLayout = R.layout.sa_mms_main;

        // The application context is used so that the flags and the WifiHelper singleton are not
        // tied to this activity instance.
        wifiProtectionEnabled = MSSComponentConfig.EWiFiProtection.isEnabled(context.getApplicationContext());
        siteAdvisorEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(context.getApplicationContext());

        // The null check keeps the WifiHelper reference already held if attributes are initialised
        // again.
        if (wifiMonitor == null) {
            wifiMonitor = WifiHelper.getInstance(context.getApplicationContext());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // An unknown id leaves d null. Each builder also returns null when the fragment is
        // detached, so callers can get null either way.
        Dialog d = null;
        switch (id) {
            case SHOW_DIALOG_WEB_PROTECTION_OFF:
                d = createSaSettingsDialog();
                break;
            case SHOW_DIALOG_WIFI_SECURITY_OFF:
                d = createWifiAutoPreferenceDialog();
                break;
            case SHOW_DIALOG_ALL_SECURITY_OFF:
                // The all-off case uses the combined Wi-Fi and web settings dialog rather than
                // showing two dialogs one after the other.
                d = createWifiSettingsDialog();
                break;
            case SHOW_DIALOG_REMINDER:
                d = createReminderDialog();
                break;
            default: {
                break;
            }
        }

        return d;
    }

    private Dialog createReminderDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(activity);

        builder.setButtonOrientation(1);

        // Both flags start as true so that a feature without a loaded store is never named in the
        // reminder as switched off.
        boolean hasWebSecPr = true;

        if (storageAgent != null) {
            hasWebSecPr = isWebProtectionActive(activity);
        }

        boolean hasWifiSecPr = true;
        if (wifiSettings != null) {
            hasWifiSecPr = isWifiProtectionActive(activity);
        }

        // Picks the message that names exactly the protections that are off. For example, web off
        // and Wi-Fi on gives the web-only message.
        if ((!hasWebSecPr) && (!hasWifiSecPr)) {
            builder.setMessage(R.string.web_wifi_security_reminder_dialog_msg);
        } else if (!hasWebSecPr) {
            builder.setMessage(R.string.web_security_reminder_dialog_msg);
        } else if (!hasWifiSecPr) {
            builder.setMessage(R.string.wifi_security_reminder_dialog_msg);
        }

        // Not cancelable, so the dialog can only be closed with one of its two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.sa_security_reminder_dialog_btn_later,
                0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.sa_security_reminder_dialog_btn_no,
                1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" persists the opt-out before dismissing. After that,
                        // isReminderEnabled returns false and showReminderIfNeeded stops offering
                        // any dialog.
                        disableReminder();
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    private Dialog createWifiAutoPreferenceDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.wifi_popup_auto_preference, null);

        builder.setCancelable(false);
        builder.setView(view);
        TextView okBtn = view.findViewById(R.id.okButtonPrimaryDialog);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and only then is the state re-read, so the check
                // sees whatever the user changed inside the dialog's layout.
                dismissDialog(SHOW_DIALOG_WIFI_SECURITY_OFF);

                boolean isWifiProtectionEnabled = isWifiProtectionActive(activity);
                // If protection is still off, the reminder follows, but only when this dialog was
                // opened from the reminder flow rather than from a tap on a status row.
                if (reminderEnabled && !isWifiProtectionEnabled) {
                    showDialog(SHOW_DIALOG_REMINDER);
                }
                // If protection is now on, the Wi-Fi monitor is started right away instead of
                // waiting for another event.
                if (isWifiProtectionEnabled) {
                    enableWifiProtection();
                }
            }
        });

        return builder.create();
    }

    protected boolean isWifiProtectionActive(Context activity) {

        // A null context or a missing Wi-Fi store counts as protection being off.
        if (activity == null || wifiSettings == null) {
            return false;
        }

        // Active only when the stored WiFiprotection flag is true and SAComponent reports no
        // missing permissions; a true flag alone is not enough.
        if (wifiSettings.getBoolean("WiFiprotection", false)) {
            // check app permissions
            if (!SAComponent.hasMissingPermissions(activity)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWebProtectionActive(Context activity) {

        // A null context or a missing web settings store counts as protection being off.
        if (activity == null || storageAgent == null) {
            return false;
        }

        // Active only when the stored protection flag is true and
        // DeviceAdminChecker.isAccessibilityDisabled returns false.
        boolean hasDeviceAdminActive = DeviceAdminChecker.isAccessibilityDisabled(activity);

        if (storageAgent.getBoolean("protection", false)) {
            if (!hasDeviceAdminActive) {
                return true;
            }
        }

        return false;

    }

    private Dialog createWifiSettingsDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.wifi_sa_popup_auto_preference, null);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.btn_done, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        boolean hasWebSecPr = isWebProtectionActive(activity);
                        boolean hasWifiSecPr = isWifiProtectionActive(activity);
                        if (reminderEnabled && ((!hasWebSecPr) || (!hasWifiSecPr))) {
                            showDialog(SHOW_DIALOG_REMINDER);
                        }
                    }
                });

        builder.setView(view);
        builder.setMessage(R.string.wifi_sa_popup_settings_title);

        return builder.create();

    }

    private Dialog createSaSettingsDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.sa_popup_auto_preference, null);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.btn_done, 1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean hasWebSecPr = isWebProtectionActive(activity);
                        dialog.dismiss();
                        if (reminderEnabled && !hasWebSecPr) {
                            showDialog(SHOW_DIALOG_REMINDER);
                        }
                    }
                });

        builder.setView(view);
        builder.setMessage(R.string.sa_popup_settings_title);

        return builder.create();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The application context is captured once here and reused by the click handlers and the
        // state checks below.
        Context appContext = getActivity().getApplicationContext();

        saIndicator = view.findViewById(R.id.sa_indicator);
        saState = view.findViewById(R.id.sa_state);

        wifiIndicator = view.findViewById(R.id.wifi_indicator);
        wifiState = view.findViewById(R.id.wifi_state);

        // sa-wifi status panel
        saWifiStatePanel = view.findViewById(R.id.sa_wifi_state_panel);
        saWifiStateIndicator = view.findViewById(R.id.sa_wifi_state_indicator);

        saWifiState = view.findViewById(R.id.sa_wifi_state);
        saWifiState.setClickable(true);
        // Tapping the Wi-Fi status panel opens WiFiSecurityMainFragment in the sub-pane. Any
        // failure to start it is logged and swallowed, so the tap cannot crash the screen.
        saWifiState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startFragment(getFragmentManagerEx(),
                            WiFiSecurityMainFragment.class.getName(),
                            R.id.subPane, null, null, "subPaneStack");
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(TAG, e.getMessage(), e);
                    }
                }

            }
        });
        TextView textView = view.findViewById(R.id.pageTitle);
        textView.setText(getTitleText(appContext));

        textView = view.findViewById(R.id.pageSummary);
        textView.setText(getIntroText(appContext));

        int arrowDrawable = R.drawable.ic_right_arrow;

        // A feature that is not enabled has its row hidden, and no click handler is attached to
        // it.
        if (siteAdvisorEnabled) {
            saState.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowDrawable, 0);

            saState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProtectionClicked(appContext);
                }
            });

            // force is true because the views were just inflated: the cached saStateOn may already
            // equal the current state, and without forcing the new row would keep its layout
            // defaults.
            updateSaState(isWebProtectionActive(appContext), true);
        } else {
            saState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            saIndicator.setVisibility(View.GONE);
            saState.setVisibility(View.GONE);
        }

        if (wifiProtectionEnabled) {
            wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrowDrawable, 0);
            wifiState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProtectionClicked(appContext);
                }
            });

            updateWifiState(isWifiProtectionActive(appContext), true);
        } else {
            wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            wifiIndicator.setVisibility(View.GONE);
            wifiState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded before the detached-activity return, so the flag is set even when the rest of
        // onCreate is skipped.
        savedStateRestored = savedInstanceState != null;

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Logger.debug(TAG, "onCreate");

        // The settings stores are loaded only for enabled features; the field values come from
        // onInitializeAttributes.
        if (siteAdvisorEnabled) {
            storageAgent = SAStorageAgent.getSettingsStorage(activity);
        }

        if (wifiProtectionEnabled) {
            wifiSettings = (ConfigFile) WifiConfigProvider.getInstance(activity);
        }

        boolean needShowTutorial = false;
        Intent intent = activity.getIntent();

        // A true self_launch extra means the activity was relaunched as the base activity from the
        // accessibility guide. In that case the permission and guide steps are skipped and only
        // the reminder check runs.
        boolean isSelfLaunch = intent.getBooleanExtra("accessibility:self_launch", false);
        if (!isSelfLaunch) {
            String[] missingPerms = getMissingPermissions();
            if (missingPerms != null) {
                String[] requestPerms = PermissionUtils.getRequestablePermissions(getActivity(), missingPerms);
                if (requestPerms != null && requestPerms.length > 0) {
                    // The WiFiprotection flag is written to true off the UI thread before the
                    // permission tutorial is shown. The protection counts as active once the
                    // permissions are granted.
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ((ConfigFile) WifiConfigProvider.getInstance(activity)).edit().putBoolean("WiFiprotection", true).commit();
                        }
                    });
                    needShowTutorial = true;
                    showPermissionTutorial(requestPerms);
                }
            }
            // Without a tutorial, the accessibility guide comes next. The reminder is checked
            // immediately only when the guide is not launched; otherwise the check waits until the
            // guide returns with request code 2.
            if (!needShowTutorial) {
                if (!maybeShowAccessibilityGuide(activity)) {
                    checkReminderState(true);
                }
            }
        } else {
            // The extra is cleared on the intent so that a later onCreate on the same activity
            // runs the full start-up chain again.
            intent.putExtra("accessibility:self_launch", false);
            checkReminderState(true);
        }
    }

    protected boolean maybeShowAccessibilityGuide(final Activity activity) {
        // The guide is launched only once per instance, only when siteAdvisorEnabled is true, and
        // only when DeviceAdminChecker.isAccessibilityDisabled reports true.
        boolean hasDeviceAdminActive = DeviceAdminChecker.isAccessibilityDisabled(activity);
        if (accessibilityGuidePending && hasDeviceAdminActive && siteAdvisorEnabled) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The web protection flag is stored as true in the background, so returning
                    // from the guide finds the preference already on.
                    SAStorageAgent.getSettingsStorage(activity).edit().putBoolean(
                            "protection", true).commit();
                }
            });

            accessibilityGuidePending = false;

            Intent intent = IntentFactory.createIntent(activity, "mcafee.intent.action.accessibility_guide");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("is-single-feature", true);

            intent.putExtra("icon", R.drawable.accessibility_icon_web_protect);

            // The base-activity intent carries self_launch true, so the activity relaunched
            // through it goes straight to the reminder check in onCreate.
            Intent baseActivity = new Intent("mcafee.vzw.intent.action.main.sa");
            baseActivity.putExtra("accessibility:self_launch", true);
            intent.putExtra("base-activity", baseActivity);

            intent.putExtra("initiate-feature", "Web Protection");
            // Request code 2 routes the return to onActivityResult, which then runs the reminder
            // check. The true return value tells callers to skip their own reminder check.
            startActivityForResult(intent, 2);
            return true;
        }
        return false;
    }

    protected void showReminderIfNeeded() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean hasWebSecEnabled = isWebProtectionActive(activity);
        boolean hasWifiSecEnabled = isWifiProtectionActive(activity);

        // Set to true so that the Done and OK buttons of whichever dialog is shown below go on to
        // the reminder if protection is still off.
        reminderEnabled = true;
        if (isReminderEnabled() && !savedStateRestored) {
            // With both features enabled, at most one dialog is shown. For example, web on and
            // Wi-Fi off shows the Wi-Fi dialog, and both off shows the combined one.
            if (siteAdvisorEnabled && wifiProtectionEnabled) {
                if ((!hasWebSecEnabled) && (!hasWifiSecEnabled)) {
                    showDialog(SHOW_DIALOG_ALL_SECURITY_OFF);
                } else if (!hasWifiSecEnabled) {
                    showDialog(SHOW_DIALOG_WIFI_SECURITY_OFF);
                } else if (!hasWebSecEnabled) {
                    showDialog(SHOW_DIALOG_WEB_PROTECTION_OFF);
                }
            } else if (siteAdvisorEnabled && !hasWebSecEnabled) {
                showDialog(SHOW_DIALOG_WEB_PROTECTION_OFF);
            } else if (wifiProtectionEnabled && !hasWifiSecEnabled) {
                showDialog(SHOW_DIALOG_WIFI_SECURITY_OFF);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // States are re-read on resume without forcing, so a row is redrawn only if a change
        // happened while the fragment was paused.
        if (siteAdvisorEnabled) {
            updateSaState(isWebProtectionActive(getActivity()), false);
        }
        if (wifiProtectionEnabled) {
            updateWifiState(isWifiProtectionActive(getActivity()), false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each listener added here is removed in onStop, so callbacks arrive only while the
        // fragment is started.
        if (storageAgent != null) {
            storageAgent.registerListener(this);
        }

        if (wifiSettings != null) {
            wifiSettings.addListener(this);
        }

        if (wifiMonitor != null) {
            wifiMonitor.addListener(this);
        }

        // The screen view is reported on every start, and only while the fragment is attached to
        // an activity.
        Context context = getActivity() == null ? null : getActivity().getApplicationContext();
        if (context != null) {
            reportScreenView(context);
        }
    }

    @Override
    public void onStop() {
        // Removed in the reverse order of onStart so that no callback touches the views after the
        // fragment has stopped.
        if (wifiMonitor != null) {
            wifiMonitor.removeListener(this);
        }

        if (storageAgent != null) {
            storageAgent.unregisterListener(this);
        }

        if (wifiSettings != null) {
            wifiSettings.removeListener(this);
        }

        super.onStop();
    }

    @Override
    public void onStorageChanged(ConfigFile file, String key) {
        Logger.debug(TAG, "onStorageChanged");
        // Only the two protection keys matter. A WiFiprotection change also refreshes the Wi-Fi
        // risk panel, because that panel is hidden while protection is off.
        if (key.equals("protection")) {
            updateSaState(isWebProtectionActive(getActivity()), false);
        }
        if (key.equals("WiFiprotection")) {
            updateWifiState(isWifiProtectionActive(getActivity()), false);
            refreshWifiStatus();
        }
    }

    private void updateWifiState(boolean enabled, boolean force) {
        // Without force, an unchanged state is a no-op. This keeps repeated storage and resume
        // events cheap.
        if (force || wifiStateOn != enabled) {
            wifiStateOn = enabled;

            RiskLevel riskLevel = RiskLevel.Safe;
            int color = R.color.text_safe;
            int state = R.string.state_on;

            // When protection is on, the arrow is removed; when it is off, the arrow is added and
            // the Reminding risk level and text are used.
            if (wifiStateOn) {
                wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                riskLevel = RiskLevel.Reminding;
                color = R.color.text_reminder;
                state = R.string.state_off;
                wifiState.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_right_arrow, 0);
            }

            // The mask keeps only the RGB bits, and %06X pads them to six hex digits. For example,
            // a colour int 0xFF00AA00 becomes color="#00AA00" in the HTML.
            String str = String.format(
                    "<font>%s</font><font color=\"#%06X\">%s  </font>",
                    getString(R.string.wifi_popup_settings_pref_title),
                    getResources().getColor(color) & 0xffffff,
                    getString(state));

            // The image level is the enum ordinal, so changing the order of RiskLevel changes
            // which image the indicator shows.
            wifiIndicator.setImageLevel(riskLevel.ordinal());
            wifiState.setText(Html.fromHtml(str));
        }
    }

    private void updateSaState(boolean enabled, boolean force) {
        // Returns early when detached, because getString and getResources below need an attached
        // fragment.
        if (getActivity() == null) {
            return;
        }

        if (force || saStateOn != enabled) {
            saStateOn = enabled;

            RiskLevel riskLevel = RiskLevel.Safe;
            int color = R.color.text_safe;
            int state = R.string.state_on;

            if (saStateOn) {
                saState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                riskLevel = RiskLevel.Reminding;
                color = R.color.text_reminder;
                state = R.string.state_off;
                saState.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_arrow, 0);
            }

            String str = String.format(
                    "<font>%s</font><font color=\"#%06X\">%s  </font>",
                    getString(R.string.mms_main_current),
                    getResources().getColor(color) & 0xffffff, getString(state));

            saIndicator.setImageLevel(riskLevel.ordinal());
            saState.setText(Html.fromHtml(str));
        }
    }

    protected boolean isReminderEnabled() {
        // A missing key defaults to true, so the reminder is on until the user chooses "No" in the
        // reminder dialog.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        boolean reminderEnabled = sharedPreferences
                .getBoolean("sa_pref_protection_show_reminder_key", true);
        return reminderEnabled;
    }

    protected void disableReminder() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editPreferences = sharedPreferences.edit();
        editPreferences.putBoolean("sa_pref_protection_show_reminder_key", false);
        // commit writes the change synchronously, so an isReminderEnabled call that follows
        // already sees false.
        editPreferences.commit();
    }

    public String getIntroText(Context context) {
        // The text is chosen by which features are enabled; the empty string is returned only when
        // none of the branches match.
        if (siteAdvisorEnabled && wifiProtectionEnabled) {
            return context.getString(R.string.mms_main_sa_wp_intro);
        } else if (!siteAdvisorEnabled) {
            return context.getString(R.string.mms_main_wp_intro);
        } else if (!wifiProtectionEnabled) {
            return context.getString(R.string.mms_main_intro);
        }
        return "";
    }

    public String getTitleText(Context context) {
        // The title is chosen in the same way as getIntroText: both features, Wi-Fi only, or web
        // only.
        if (siteAdvisorEnabled && wifiProtectionEnabled) {
            return context.getString(R.string.mms_sa_main_title);
        } else if (!siteAdvisorEnabled) {
            return context.getString(R.string.mms_wifi_main_title);
        } else if (!wifiProtectionEnabled) {
            return context.getString(R.string.mms_sa_main_title);
        }
        return "";
    }

    private void onProtectionClicked(Context context) {

        boolean hasWebSecEnabled = isWebProtectionActive(context);
        boolean hasWifiSecEnabled = isWifiProtectionActive(context);

        // A tap on a row opens only the settings dialog. With reminderEnabled false, its Done or
        // OK button does not chain into the reminder.
        reminderEnabled = false;
        if (siteAdvisorEnabled && wifiProtectionEnabled) {
            if ((!hasWebSecEnabled) && (!hasWifiSecEnabled)) {
                showDialog(SHOW_DIALOG_ALL_SECURITY_OFF);
            } else if (!hasWifiSecEnabled) {
                showDialog(SHOW_DIALOG_WIFI_SECURITY_OFF);
            } else if (!hasWebSecEnabled) {
                showDialog(SHOW_DIALOG_WEB_PROTECTION_OFF);
            }
        } else if (siteAdvisorEnabled && !hasWebSecEnabled) {
            // The web dialog is removed before being shown, so onCreateDialog builds it again
            // instead of reusing a cached instance.
            removeDialog(SHOW_DIALOG_WEB_PROTECTION_OFF);
            showDialog(SHOW_DIALOG_WEB_PROTECTION_OFF);
        } else if (wifiProtectionEnabled && !hasWifiSecEnabled) {
            showDialog(SHOW_DIALOG_WIFI_SECURITY_OFF);
        }
    }

    /**
     * Sends a screen report.
     */
    private void reportScreenView(Context context) {
        // Nothing is built or sent unless the report session is enabled.
        ReportSession reportSession = new ReportSessionImpl(getActivity().getApplicationContext());
        if (reportSession.isEnabled()) {
            String screenName = "Web Security - Main Screen";
            Report report = ReportFactory.createReport("screen");
            report.putField("screen", screenName);
            report.putField("feature", "Security");
            report.putField("userInitiated", "true");
            reportSession.send(report);
            Logger.debug("REPORT", "reportScreenWebSecReport");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10004 is the permission tutorial's request code and 2 is the accessibility guide's.
        // Failures while handling permissions are logged and do not reach the activity.
        if (requestCode == 10004) {
            try {
                handlePermissionResult(resultCode);
            } catch (Exception e) {
                Logger.debug(TAG, "exception when handle activity result", e);
            }
        } else if (requestCode == 2) {
            checkReminderState(true);
        }
    }

    private void showPermissionTutorial(String[] requestPerms) {
        // A null or empty list means there is nothing to explain, so no tutorial is started.
        if (requestPerms == null || requestPerms.length == 0) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("title", getString(R.string.sa_permission_tutorial_wifi_title));
        // With more than one permission the plural description is used; with exactly one, the
        // single-permission text is used.
        if (requestPerms.length > 1) {
            params.putString("description", getString(R.string.sa_permission_tutorial_wifi_desc));
        } else {
            params.putString("description",
                    getString(R.string.sa_permission_tutorial_wifi_desc_one));
        }

        params.putStringArray("permissions", requestPerms);
        params.putString("Trigger", "Wi-Fi Security");

        Intent intent = IntentFactory.createIntent(getActivity(), "mcafee.vzw.intent.action.permission_guide");
        // CLEAR_TOP keeps only one tutorial on the task stack, and the result comes back under
        // request code 10004.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(params);
        startActivityForResult(intent, 10004);
    }

    private void handlePermissionResult(int resultCode) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // RESULT_OK means the user went through the tutorial, so the system request follows; any
        // other result goes straight to the guide or reminder step.
        if (resultCode == Activity.RESULT_OK) {
            final String[] missingPerms = getMissingPermissions();
            // If nothing is missing by the time the tutorial returns, the method stops without
            // going on to the guide or the reminder.
            if (missingPerms == null || missingPerms.length == 0) {
                return;
            }

            String[] requestPerms = PermissionUtils.getRequestablePermissions(activity, missingPerms);
            PermissionUtils.reportPermissions(activity, "Wi-Fi Security", requestPerms, null);
            ((BaseActivity) activity).requestPermissions(missingPerms, new BaseActivity.PermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(String[] permissions, boolean[] granted, String[] resourceIds, boolean[] resourceGranted) {
                    PermissionUtils.reportPermissions(activity.getApplicationContext(),
                            "Wi-Fi Security", resourceIds, resourceGranted);
                    // One toast is shown if any permission was denied, however many were; the loop
                    // stops at the first denial.
                    for (int i = 0; i < granted.length; i++) {
                        if (!granted[i]) {
                            MessageToast.makeText(getActivity(), R.string.ws_no_permissions_tips, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // The reminder is checked only if the accessibility guide was not launched;
                    // otherwise request code 2 triggers the check later.
                    checkReminderState(!maybeShowAccessibilityGuide(activity));
                }
            });
        } else {
            checkReminderState(!maybeShowAccessibilityGuide(activity));
        }
    }

    private void checkReminderState(boolean check) {
        // The flag is stored and then used to decide whether to run the check. Exceptions from the
        // dialog code are logged as warnings, so a failed dialog does not break the lifecycle call
        // that triggered it.
        reminderCheckRequested = check;
        if (reminderCheckRequested) {
            try {
                showReminderIfNeeded();
            } catch (Exception e) {
                Logger.warn(TAG, "error", e);
            }
        }
    }


    @Override
    public void onNetworkChanged(AccessPoint wifiEvent) {
        // All three WifiHelper callbacks simply re-evaluate the whole panel from the helper's
        // current state rather than using their arguments.
        refreshWifiStatus();
    }

    @Override
    public void onRiskChanged(WifiConnection wifiEvent, WifiRisk risk, Object resource) {
        refreshWifiStatus();
    }

    @Override
    public void onStatusChanged() {
        Logger.debug(TAG, "onDisconnect");
        refreshWifiStatus();
    }

    protected void refreshWifiStatus() {
        // The panel is hidden when the feature is disabled or there is no monitor, and also when
        // protection is not active.
        if (!wifiProtectionEnabled || wifiMonitor == null) {
            hideWifiLayout();
            return;
        }

        if (isWifiProtectionActive(getActivity())) {
            if (wifiMonitor.getCurrentRisk() != null) {
                WifiRisk.RiskType riskType = wifiMonitor.getCurrentRisk().getRiskType();
                // OpenWifi has its own layout; the five attack and WEP types share the unsecured
                // layout; any other risk type, or no risk at all, counts as secure.
                if (riskType == WifiRisk.RiskType.OpenWifi) {
                    Logger.debug(TAG, "--OpenWifi--");
                    showOpenWifiLayout();
                } else if ((riskType == WifiRisk.RiskType.ARPSpoofing)
                        || (riskType == WifiRisk.RiskType.SSLSplit)
                        || (riskType == WifiRisk.RiskType.SSLStrip)
                        || (riskType == WifiRisk.RiskType.Karma)
                        || (riskType == WifiRisk.RiskType.WepWifi)) {
                    Logger.debug(TAG, "--threat--" + riskType);
                    showUnsecuredWifiLayout();
                } else {
                    showSecureWifiLayout();
                }
            } else {
                Logger.debug(TAG, "--!!risk--" + wifiMonitor.getAccessPoint());
                showSecureWifiLayout();
            }
        } else {
            hideWifiLayout();
        }
    }

    private void hideWifiLayout() {
        // The visibility change is posted through TaskRunner.post instead of being applied
        // directly within this call.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                saWifiStatePanel.setVisibility(View.GONE);
            }
        });
    }

    /**
     * These three layout hooks only log here; they are protected, so a subclass can override them
     * to draw each state.
     */
    protected void showOpenWifiLayout() {
        Logger.debug(TAG, "showOpenWifiLayout");
    }

    protected void showUnsecuredWifiLayout() {
        Logger.debug(TAG, "showUnsecuredWifiLayout");
    }

    protected void showSecureWifiLayout() {
        Logger.debug(TAG, "showSecureWifiLayout");
    }

    protected void enableWifiProtection() {
        // The Wi-Fi monitor is started through the shared helper, and reminderDismissed is set so
        // that subclasses can tell the user has already acted.
        WifiHelper wifiHelper = WifiHelper.getInstance(getContext());
        wifiHelper.startProtection();
        reminderDismissed = true;
    }

    public String[] getMissingPermissions() {
        // Returning an empty array means onCreate finds no requestable permissions and so does not
        // start the tutorial; subclasses override this to supply real permissions.
        return new String[0];
    }
}
