/*
 * Shows the main security scan screen, reports a screen view when the fragment is created, and may
 * prompt the user about the auto-protect state when its view is built. onCreateView opens dialog 1
 * (preferences) only if there are no threats, the reminder setting is on, auto-protect is not on
 * and the config is not managed. Its Done button can chain to dialog 2 (reminder). The shared
 * dialog field tracks whichever dialog is open and is cleared by every button. It is saved across
 * restores, and it is dismissed once the config becomes managed, either on resume or through the
 * listener that is registered in onResume and removed in onPause.
 */
package com.zenrivio.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;

import java.util.Locale;

public class MainFragment extends SubPaneFragment implements ConfigStore.ConfigListener {
    /**
     * Holds the dialog last built by onCreateDialog, or null once a button or link closes it;
     * onSaveInstanceState and the dismiss paths all rely on it.
     */
    protected Dialog dialog = null;
    // Auto-protect state: 0 = on, 1 = limited, 2 = off
    protected int reminderState = 0;

    /**
     * Called from onCreate with the application context.
     */
    private void reportMainScreen(Context context) {
        ReportFactory.reportScreen(context, "Security Scan - Main Screen", "Security", null, true, null);
        Logger.log("REPORT", "reportScreenSecurityMain");
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Fills the feature and layout fields inherited from SubPaneFragment.
        mAttrFeature = context.getString(R.string.feature_vsm_mainpage);
        mAttrLayout = R.layout.vsm_main;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        boolean auto = ConfigStore.getInstance(activity).isManaged();
        boolean autoReminder = ConfigStore.getInstance(activity).getBoolean("SETTINGS", "autoReminder", true);
        // Cached here so createPreferenceDialog can pick its title label from the same state.
        reminderState = getAutoProtectState();

        // A restore whose saved state recorded an open dialog does not request the prompt again.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("mfe:showing_dialog")) {
            // If the threat service is not available, no prompt is shown.
            ThreatManager tm = (ThreatManager) SdkManager.getInstance(activity).getService("sdk:ThreatMgr");
            if (tm != null) {
                // Example: zero threats, reminder on, state 1 (limited) and not managed opens
                // dialog 1; state 0 or any threat skips it.
                if (tm.getThreatCount() <= 0 && autoReminder
                        && reminderState != 0
                        && (auto == false)) {
                    showDialog(1);
                }
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            reportMainScreen(activity.getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Save actively shown dialog state
        outState.putBoolean("mfe:showing_dialog", dialog != null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            // 1: auto-protect preference dialog, 2: security reminder dialog
            case 1:
                // Both creators return null when the fragment is detached.
                dialog = createPreferenceDialog();
                break;
            case 2:
                dialog = createReminderDialog();
                break;
        }

        if (dialog != null) {
            // Outside taps and back cannot close these dialogs, so only the button and link
            // handlers, which also null the field, end them.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        return dialog;
    }


    protected Dialog createReminderDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(activity);

        builder.setTheme(0);
        builder.setMessage(R.string.vsm_auto_security_reminder_dialog_msg);
        // Later only closes the dialog, so the prompt can return the next time the view is
        // created.
        builder.setPositiveButton(R.string.auto_security_reminder_dialog_btn_later, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(2);
                        MainFragment.this.dialog = null;
                    }
                }
        );

        builder.setNegativeButton(R.string.auto_security_reminder_dialog_btn_no, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores false as a string under the same key that onCreateView reads,
                        // which stops future prompts.
                        ConfigStore.getInstance(activity).setValue("SETTINGS", "autoReminder", Boolean.FALSE.toString());
                        removeDialog(2);
                        MainFragment.this.dialog = null;
                    }
                }
        );

        return builder.create();
    }

    protected Dialog createPreferenceDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialogCompat.AlertDialogBuilder builder =  new AlertDialogCompat.AlertDialogBuilder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.vsm_popup_auto_preference, null);

        int state;
        switch (reminderState) {
            // Any unexpected state falls through to the "on" label.
            default:
            case 0:
                state = R.string.state_on;
                break;
            case 1:
                state = R.string.vsm_state_limited;
                break;
            case 2:
                state = R.string.state_off;
                break;
        }

        // The state label is lowercased with the default locale and inserted into the title
        // format.
        builder.setTitle(getString(R.string.vsm_popup_settings_title, getString(state).toLowerCase(Locale.getDefault())));
        TextView details = view.findViewById(R.id.details);
        String link = getString(R.string.vsm_popup_settings_msg_link);
        String content = getString(R.string.vsm_popup_settings_msg, link);
        // SPANNABLE is needed so getText can be cast to Spannable below, and LinkMovementMethod
        // lets the span receive taps.
        details.setText(content, TextView.BufferType.SPANNABLE);
        details.setMovementMethod(LinkMovementMethod.getInstance());

        // Finds the link inside the formatted message; for example, content "Open settings now"
        // with link "settings" gives start 5 and end 13.
        int startY = content.indexOf(link);
        int end = startY + link.length();

        ((Spannable) details.getText()).setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Closes the dialog and clears the field before opening the settings screen.
                removeDialog(1);
                dialog = null;
                Intent intent = IntentFactory.createIntent(activity, "mcafee.intent.action.settings.vsm");
                startActivity(intent);
            }
        }, startY, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setView(view);

        builder.setPositiveButton(R.string.btn_done, 1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(1);
                        MainFragment.this.dialog = null;

                        // Re-reads the state after the user may have changed it; if it is still
                        // not on and the config is not managed, the reminder dialog follows.
                        boolean autoProtectOn = ConfigStore.getInstance(activity).isManaged();
                        if ((getAutoProtectState() != 0) && (autoProtectOn == false)) {
                            showDialog(2);
                        }
                    }
                }
        );

        return builder.create();
    }

    protected int getAutoProtectState() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // With no activity the state is reported as 2 (off).
            return 2;
        }

        return ConfigStore.getInstance(activity).getAutoScanState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so setting changes are only handled while the
        // fragment is resumed.
        ConfigStore.getInstance(getActivity()).unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches a switch to managed that happened while paused, when no listener was registered.
        if (ConfigStore.getInstance(getActivity()).isManaged() == true) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
        ConfigStore.getInstance(getActivity()).registerListener(this);
    }

    @Override
    public void onSettingChanged(String section, String key) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Only changes in the read-only section are checked, and the key is ignored; a switch to
        // managed there closes any open dialog.
        if ("SettingsReadonly".equals(section)) {
            boolean auto = ConfigStore.getInstance(activity).isManaged();
            if (auto == true) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        }
    }
}
