/*
 * Presents a menu entry that erases contacts, SMS, call logs, photos, videos and memory-card data,
 * with an optional backup first, and hands the request to the command service. takeAction either
 * opens the start dialog directly or first launches a PIN screen, whose result in onActivityResult
 * opens that same dialog. The start dialog leads to a wipe without backup, to a second
 * confirmation dialog, or to cancellation. Both wipe paths end in wipeAllData, which may show a
 * no-network or backup-in-progress dialog instead of queuing the command. anyDialogDisplayed is
 * set after showDialog calls and cleared in the button handlers, and is carried across recreation
 * through the saved-instance bundle.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.MessageToast;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.commands.Commands;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.FileBackup;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

public class WipeAllEntryFragment extends FeatureFragment {

    /**
     * Extra names that launchPinCheck puts on the PIN intent for the reason text, the PIN prompt
     * and the submit button label.
     */
    private static String pinReasonKey = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    private static String pinEnterPinKey = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
    private static String pinSubmitKey = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
    /**
     * Bundle key under which onSaveInstanceState stores anyDialogDisplayed and onViewStateRestored
     * reads it back.
     */
    private static final String KEY_ANY_DIALOG_DISPLAYED = "mfe:DP:WipeAllEntryFragment:isAnyDialogDisplay";
    /**
     * Set true right after each showDialog call and set false in the dialog button handlers;
     * takeAction reads it to choose between opening the start dialog and launching the PIN screen.
     */
    private boolean anyDialogDisplayed = false;

    /**
     * Fills the base class attributes for this entry (feature name, enabled and disabled icons,
     * title) and sets mConfigFeaturePermission to true.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_wipe);
        mAttrIcon = R.drawable.ws_wipe_now;
        mAttrDisabledIcon = R.drawable.ws_wipe_disabled;
        mAttrTitle = context.getText(R.string.ws_wipe_all_entry_title);

        mConfigFeaturePermission = true;

    }

    /**
     * Handles a tap on the entry and returns true on every path. A disabled entry starts
     * mAttrDisabledAction. While WipeCommand.isWipeInProgress is set, only a toast is shown and no
     * dialog or PIN screen is opened.
     */
    @Override
    public boolean takeAction() {
        if (isEnabled()) {
            if (WipeCommand.isWipeInProgress) {
                MessageToast.makeText(getActivity(),
                        R.string.ws_menu_wipe_data_already_running, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Builds six bullet lines, one per data category, each ending in a newline: a
                // bullet, a space, the category label, then \n. The whole block becomes the first
                // argument of the wipe question format.
                String toastStr = "\u2022" + " " + getString(R.string.ws_contacts);
                toastStr += "\n";
                toastStr += "\u2022" + " " + getString(R.string.ws_sms);
                toastStr += "\n";
                toastStr += "\u2022" + " " + getString(R.string.ws_call_logs);
                toastStr += "\n";
                toastStr += "\u2022" + " " + getString(R.string.ws_photos);
                toastStr += "\n";
                toastStr += "\u2022" + " " + getString(R.string.ws_videos);
                toastStr += "\n";
                toastStr += "\u2022" + " " + getString(R.string.ws_memory_card);
                toastStr += "\n";
                DataStorage ds = DataStorage.getInstance(getActivity());
                boolean isPinLess = ds.isPinLess();
                // When the device is not pin-less and no dialog is flagged as shown, the start
                // dialog opens directly. In every other case the PIN screen is launched with the
                // formatted question as its reason, and the dialog follows only from
                // onActivityResult.
                if (!isPinLess && !anyDialogDisplayed) {
                    showDialog(DLG_START_BACKUP);
                    anyDialogDisplayed = true;
                } else {
                    // The format string takes the bullet block as its first argument and the
                    // product name from ProductConfig as its second.
                    launchPinCheck(String.format(getString(R.string.ws_menu_wipe_data_question),
                            toastStr, ProductConfig.getString(getActivity(), "product_name")));
                }
            }

            return true;
        }

        // A disabled entry still reports the tap as handled after starting the disabled action.
        startActivity(mAttrDisabledAction);
        return true;
    }

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; any other id falls
     * through to the base class.
     */
    private static final int DLG_START_BACKUP = 1;
    private static final int DLG_CONFIRM_BACKUP = 2;
    private static final int DLG_NO_INTERNET = 3;
    private static final int DLG_CONFIRM_BACKUP_IN_PROGRESS = 4;

    @Override
    protected Dialog onCreateDialog(int id) {
        final Activity activity = getActivity();
        switch (id) {
            // Second step after the backup-and-wipe button. Both buttons call wipeAllData with
            // backup true; the positive one passes wipeBkpFiles true and the negative one passes
            // wipeBkpFiles false.
            case DLG_CONFIRM_BACKUP: {
                AlertDialogCompat.AlertDialogBuilder dlgBuilder = new AlertDialogCompat.AlertDialogBuilder(
                        activity);
                dlgBuilder.setIcon(0);
                dlgBuilder.setMessage(R.string.ws_confirm_wipe_popup_text);
                dlgBuilder.setPositiveButton(R.string.ws_wipe_no_bkup, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                wipeAllData(activity, true, true);
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                dlgBuilder.setNegativeButton(R.string.ws_cancel_wipe, 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                wipeAllData(activity, true, false);
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                return dlgBuilder.create();
            }
            // First dialog of the flow, reached from takeAction or after the PIN check succeeds.
            case DLG_START_BACKUP: {
                AlertDialogCompat.AlertDialogBuilder dlgBuilder = new AlertDialogCompat.AlertDialogBuilder(
                        activity);
                dlgBuilder.setIcon(0);
                dlgBuilder.setTitle(R.string.ws_wipe_all_data_confirm_popup_title);
                dlgBuilder.setMessage(R.string.ws_wipe_all_data_confirm_subtitle);

                Context context = getActivity().getApplicationContext();
                // The backup-and-wipe button is added only when the BackupData main-menu feature
                // is enabled. Without it, the dialog offers only wipe-without-backup and cancel.
                if (WSFeatureConfig.EMainMenu_BackupData.isEnabled(context)) {
                    dlgBuilder.setPositiveButton(R.string.ws_bkup_and_wipe, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The flag is cleared for the closing dialog and raised again
                                    // for the confirm dialog opened in its place.
                                    dialog.dismiss();
                                    anyDialogDisplayed = false;
                                    showDialog(DLG_CONFIRM_BACKUP);
                                    anyDialogDisplayed = true;
                                }
                            });
                }
                dlgBuilder.setNeutralButton(R.string.ws_wipeall_no_bkup, 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Wipe without backup passes backup false and wipeBkpFiles true,
                                // so the no-network check in wipeAllData never applies to this
                                // button.
                                wipeAllData(activity, false, true);
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                dlgBuilder.setNegativeButton(R.string.ws_cancel, 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel only closes the dialog and shows a cancellation toast; no
                                // command is created.
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                                MessageToast.makeText(activity, R.string.ws_wipe_cancelled,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                return dlgBuilder.create();
            }
            // Shown by wipeAllData when a backup is requested without wiping backup files and the
            // device has no network.
            case DLG_NO_INTERNET: {
                AlertDialogCompat.AlertDialogBuilder dlgBuilder = new AlertDialogCompat.AlertDialogBuilder(
                        activity);
                dlgBuilder.setIcon(0);
                dlgBuilder.setMessage(R.string.ws_error_no_internet);
                dlgBuilder.setPositiveButton(R.string.ok_string, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                return dlgBuilder.create();
            }
            // Shown by wipeAllData while BaseBackup or FileBackup reports a running backup.
            case DLG_CONFIRM_BACKUP_IN_PROGRESS: {
                AlertDialogCompat.AlertDialogBuilder dlgBuilder = new AlertDialogCompat.AlertDialogBuilder(
                        activity);
                dlgBuilder.setIcon(0);
                dlgBuilder.setMessage(R.string.ws_backup_in_progress_popup_text);
                dlgBuilder.setPositiveButton(R.string.ok, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                anyDialogDisplayed = false;
                            }
                        });
                return dlgBuilder.create();
            }

        }
        return super.onCreateDialog(id);
    }

    /**
     * Sends the wipe screen report each time the start dialog is prepared; other ids get only the
     * base behaviour.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (DLG_START_BACKUP == id) {
            reportWipeScreen(getActivity());
        }
    }

    /**
     * Sends a screen report with fixed screen, feature and userInitiated fields only when the
     * report session is enabled; otherwise nothing is sent or logged.
     */
    private void reportWipeScreen(Context context) {
        ReportSession reportSession = new ReportSessionImpl(context);
        if (reportSession.isEnabled()) {
            Report report = ReportFactory.createReport("screen");
            report.putField("screen", "Find Device - Wipe");
            report.putField("feature", "Security");
            report.putField("userInitiated", "true");
            reportSession.send(report);
            Logger.debug("REPORT", "Find Device - Wipe");
        }
    }

    /**
     * Queues the wipe as a server command, with backup and wipeBkpFiles mapped to the bu and wbf
     * fields as "1" or "0". For example, the confirm dialog's positive button gives bu=1, wbf=1,
     * and the start dialog's neutral button gives bu=0, wbf=1.
     */
    protected void wipeAllData(Activity activity, boolean backup, boolean wipeBkpFiles) {

        // check for network
        boolean isNetworkAvailable = CommonPhoneUtils.isNetworkAvailable(activity.getApplicationContext());

        // if network is not available show the no-internet dialog
        if (backup && !wipeBkpFiles && !isNetworkAvailable) {
            showDialog(DLG_NO_INTERNET);
            anyDialogDisplayed = true;
            return;
        }

        // check to see if a backup is already running
        if (BaseBackup.isBackupRunning() || FileBackup.isBackupRunning()) {
            // A running backup blocks the wipe entirely: no toast and no command are produced,
            // only the in-progress dialog.
            showDialog(DLG_CONFIRM_BACKUP_IN_PROGRESS);
            anyDialogDisplayed = true;
            return;
        } else {

            int msgResId;

            // Backup with network picks the normal backup toast. Backup without network picks the
            // no-network variant; this is reachable only when wipeBkpFiles is true, since the
            // other case returned above. No backup picks the plain wipe toast.
            msgResId = backup ? (isNetworkAvailable ?
                    R.string.ws_menu_bkup_and_wipe_data_toast_msg :
                    R.string.ws_menu_bkup_and_wipe_data_toast_msg_no_network) :
                    R.string.ws_menu_wipe_data_toast_msg;

            MessageToast.makeText(activity, msgResId, Toast.LENGTH_SHORT).show();
            CommandManager cm = CommandManager.getInstance(getActivity().getApplicationContext());
            // The command is created by CommandManager under the WIPE name, filled with the two
            // fields and added to BaseWSService's queue. The service is then started with the
            // HANDLE_NEW_REQ intent carrying 1 under HANDLE_NEW_REQ_EXTRA_NUM.
            Command serverCommand = cm.createCommand(Commands.WIPE.toString());

            serverCommand.putField(WipeCommand.Keys.bu.toString(), backup ? "1" : "0");
            serverCommand.putField(WipeCommand.Keys.wbf.toString(), wipeBkpFiles ? "1" : "0");
            BaseWSService.addCommandToExecute(serverCommand);
            getActivity().startService(
                    QuaveVexIntents.HANDLE_NEW_REQ.getIntentObj(getActivity().getApplicationContext()).putExtra(
                            QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(),
                            1));
            return;
        }
    }

    /**
     * Request code 11 is the one launchPinCheck passes. Only that code paired with result code 999
     * opens the start dialog; every other result goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PIN verified: continue with the wipe confirmation
        if (requestCode == 11 && resultCode == 999) {
            showDialog(DLG_START_BACKUP);
            anyDialogDisplayed = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the PIN screen for a result, passing the reason text plus the prompt and button
     * labels under the pin extra names. The reply arrives in onActivityResult under request code
     * 11.
     */
    private void launchPinCheck(String reason) {
        Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(getActivity());

        intent.putExtra(pinReasonKey, reason);
        intent.putExtra(pinEnterPinKey, getString(R.string.ws_wipe_all_entry_enter_pin));
        intent.putExtra(pinSubmitKey, getString(R.string.ws_btn_continue_free));
        startActivityForResult(intent, 11);
    }

    /**
     * Stores the dialog flag so a recreated fragment keeps it; a null bundle is skipped.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(KEY_ANY_DIALOG_DISPLAYED, anyDialogDisplayed);
        }
    }

    /**
     * Restores the flag only when a saved bundle exists; otherwise the field keeps its current
     * value.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            anyDialogDisplayed = savedInstanceState.getBoolean(KEY_ANY_DIALOG_DISPLAYED);
        }
    }

    /**
     * Returns an empty array when the fragment has no activity. Otherwise the storage and two
     * contacts permissions are always listed. Devices with telephony hardware add call log and SMS
     * permissions, and on API 26 and above also CALL_PHONE and READ_PHONE_STATE. For example, a
     * phone on API 26 gets 3 + 3 + 2 = 8 entries, while a device without telephony gets 3.
     */
    @Override
    public String[] getPermissions() {
        Context context = getActivity();
        if (context == null) {
            return new String[0];
        }
        ArrayList<String> permissionList = new ArrayList();
        permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(android.Manifest.permission.WRITE_CONTACTS);
        permissionList.add(android.Manifest.permission.READ_CONTACTS);
        if (CommonPhoneUtils.hasTelephonyHardware(context)) {
            permissionList.add(android.Manifest.permission.READ_CALL_LOG);
            permissionList.add(android.Manifest.permission.WRITE_CALL_LOG);
            permissionList.add(android.Manifest.permission.READ_SMS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                permissionList.add(android.Manifest.permission.CALL_PHONE);
                permissionList.add(android.Manifest.permission.READ_PHONE_STATE);
            }
        }

        return permissionList.toArray(new String[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackgroundResource(R.drawable.bg_entry, 2);
    }


    /**
     * Returns the constant "Wipe" as this entry's trigger name, independent of any state.
     */
    @Override
    public String getTrigger() {
        return "Wipe";
    }
}
