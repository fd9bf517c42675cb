/*
 * Lets the user type a subscription or ecard promotional code, checks its length and format
 * locally, and sends it to the server as a TUP command through a CommandStateManager. The manager
 * and the last server error live in static fields, so they outlive any single instance of this
 * screen. Each new instance registers itself as the listener in onCreate and onResume, and
 * detaches in onStop. The manager reports numeric states to handleDialogEvent, which swaps
 * progress, success and error dialogs on the UI thread. TupResponseHandler turns the server's
 * result code into a pending error, and leaving by either finishing path clears the shared state.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.TupCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.CommandResponseListener;
import com.ixsarix.managers.CommandStateManager;
import com.ixsarix.managers.PriceStateListener;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionKeyActivity extends BaseActivity implements View.OnClickListener, PriceStateListener {
    /**
     * Progress dialog shown while the command is in flight; it is replaced on each state change
     * and dismissed in onPause.
     */
    WaitDialog progressDialog;
    /**
     * Shared across instances so an in-flight command and its state survive the activity being
     * recreated; it is created lazily in onCreate and set to null only by resetAndFinish.
     */
    private static CommandStateManager subKeyManager;
    /**
     * Error chosen by TupResponseHandler; state 14 shows it. Tapping OK on that dialog sets it
     * back to null, so until then every resume shows it again.
     */
    private static DialogID pendingError = null;

    /**
     * When true, the Cancel button is hidden and both ways of leaving go through
     * proceedAfterActivation.
     */
    boolean fromActivation;
    String pin;

    String serverLoginUrl;
    private String appName;
    final Activity activity = this;
    /**
     * Selects the code kind: 1 uses the sub_key strings and an 11-character minimum, 2 uses the
     * ecard strings and a 29-character minimum. Any other value is accepted from the intent but
     * never lets a code be sent.
     */
    private int mPromoCodeType = 1;
    private static final String LOG_TAG = "SubscriptionKeyActivity";
    /**
     * Last error or success dialog, tracked so onPause can dismiss it.
     */
    private Dialog errorDialog = null;

    /**
     * Error kinds that createErrorDialog maps to message strings.
     */
    private static enum DialogID {
        SUB_KEY_ERROR_USED,
        SUB_KEY_ERROR_INVALID,
        SUB_KEY_ERROR_LOWER_ORDER,
        SUB_KEY_ERROR_LENGTH,
        SUB_KEY_ERROR_EBIZEXISTS,
        SUB_KEY_ERROR_LICENSE_MISMATCH,
        ERROR_NO_INTERNET,
    }

    /**
     * Reads the extras before setupViews because the label and the Cancel button depend on
     * mPromoCodeType and fromActivation. An existing static manager is kept rather than rebuilt,
     * so a command still running from an earlier instance keeps reporting to this one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(DataStorage.getInstance(getApplicationContext()).getAppName());

        Intent intent = getIntent();
        pin = intent.getStringExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString());
        fromActivation = intent.getBooleanExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), false);
        mPromoCodeType = intent.getIntExtra("promo_code_type", 1);
        this.appName = DataStorage.getInstance(getApplicationContext()).getAppName();

        ConfigManager configMgr = ConfigManager.getInstance(getApplicationContext());
        serverLoginUrl = configMgr.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);

        setContentView(R.layout.enter_sub_key);
        setupViews();

        if (subKeyManager == null) {
            subKeyManager = new CommandStateManager(getApplicationContext(), this, new TupResponseHandler());
        } else {
            subKeyManager.setListener(this);
        }
    }

    private void setupViews() {
        updateKeyLabel();

        super.findViewById(R.id.ButtonOk).setOnClickListener(this);

        if (fromActivation) {
            super.findViewById(R.id.ButtonCancel).setVisibility(View.GONE);
        } else {
            super.findViewById(R.id.ButtonCancel).setOnClickListener(this);
        }

        EditText editText = super.findViewById(R.id.EditTextSubKey);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key-down event submits; an editor action with a null event is consumed
                // without submitting, since true is returned in every case.
                if (event!= null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    onClick(findViewById(R.id.ButtonOk));
                }
                return true;
            }
        });
    }

    /**
     * Updates the label of the promotional code field.
     * Label changes dynamically depending on promo code type
     */
    private void updateKeyLabel() {
        // A type other than 1 or 2 leaves the layout's own label text in place.
        if (mPromoCodeType == 2) {
            ((TextView) super.findViewById(R.id.key_label)).setText(R.string.ws_ecard_key_enter);
        } else if (mPromoCodeType == 1) {
            ((TextView) super.findViewById(R.id.key_label)).setText(R.string.ws_sub_key_enter);
        }

    }

    public void onClick(View view) {
        // OK path: the text is cleaned, validated for the current type and only then sent.
        // Validation failures show their own dialog and return early.
        if (R.id.ButtonOk == view.getId()) {

            // Line breaks are removed anywhere in the text before trimming, so a pasted code split
            // over two lines with spaces around it collapses into one token.
            String subKey = ((EditText) super.findViewById(R.id.EditTextSubKey)).getText().toString().replaceAll("\\r","").replaceAll("\\n", "").trim();
            // Unknown promo code types are never sent
            boolean isValidKey = false;
            if (mPromoCodeType == 1) {
                isValidKey = isValidSubKey(subKey);
            } else if (mPromoCodeType == 2) {
               isValidKey = isValidEcardKey(subKey);    // check ecard key validation
            }
            if (!isValidKey) {
                return;
            }
            WSBaseCommand cmd = (WSBaseCommand) CommandManager.getInstance(getApplicationContext()).createCommand(Commands.TUP.toString());
            cmd.putField(TupCommand.KEY_CODE, subKey);
            // The manager owns sending; later state changes arrive through handleDialogEvent and
            // the server reply through TupResponseHandler.
            subKeyManager.sendCommand(cmd, false);

        } else if (R.id.ButtonCancel == view.getId()) {
            // Cancel only gets this listener when fromActivation is false, so in practice
            // resetAndFinish runs here.
            if (fromActivation) {
                proceedAfterActivation();
            } else {
                resetAndFinish();
            }


        }

    }

    /**
     * Checks length before format, so a 10-character entry reports the length error and never
     * reaches isValidKeyFormat. Both failures show a dialog and return false.
     */
    private boolean isValidSubKey(String subKey) {
        if (subKey.length() < 11) {
            createErrorDialog(DialogID.SUB_KEY_ERROR_LENGTH, null);
            return false;

        }
        if (!StringFormatter.isValidKeyFormat(subKey)) {
            // Dismissing the format error also clears pendingError, so an older server error is
            // not shown again on resume.
            createErrorDialog(DialogID.SUB_KEY_ERROR_INVALID, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingError = null;
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Same two checks as isValidSubKey, with a 29-character minimum.
     */
    private boolean isValidEcardKey(String eCardKey) {
        if (eCardKey.length() < 29) {
            createErrorDialog(DialogID.SUB_KEY_ERROR_LENGTH, null);
            return false;

        }
        if (!StringFormatter.isValidKeyFormat(eCardKey)) {
            createErrorDialog(DialogID.SUB_KEY_ERROR_INVALID, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingError = null;
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Dialogs are dismissed rather than kept, since onResume rebuilds the matching one from the
     * manager's state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
    }

    /**
     * Reattaches this instance and replays the manager's current state, which restores the
     * progress, success or error dialog that onPause dismissed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (subKeyManager != null) {
            subKeyManager.setListener(this);
            handleDialogEvent(subKeyManager.getState());
        }
    }

    /**
     * Detaching keeps state callbacks from reaching a stopped screen; onResume attaches again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (subKeyManager != null) {
            subKeyManager.setListener(null);
        }
    }

    /**
     * Every state first dismisses any showing progress dialog, so two progress dialogs never
     * stack. States 11 to 14 are handled; any other value only dismisses the progress dialog.
     */
    @Override
    public void handleDialogEvent(final int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                switch (i) {
                    case 11:
                        // These defaults give a promo type other than 1 or 2 the subscription
                        // strings.
                        int titleResId = R.string.ws_sub_key_title;
                        int progressMsgResId = R.string.ws_sub_key_server_check;

                        if (mPromoCodeType == 1) {
                            titleResId = R.string.ws_sub_key_title;
                            progressMsgResId = R.string.ws_sub_key_server_check;
                        } else if (mPromoCodeType == 2) {
                            titleResId = R.string.ws_ecard_key_title;
                            progressMsgResId = R.string.ws_ecard_key_server_check;
                        }
                        progressDialog = WaitDialog.show(SubscriptionKeyActivity.this,
                                getText(titleResId),
                                getText(progressMsgResId));
                        break;
                    // On success, OK on this dialog leaves the screen the same way Cancel does.
                    case 13:
                        errorDialog = DialogUtils.showDialog(SubscriptionKeyActivity.this,
                                Constants.DialogID.PAYMENT_UPDATE_SUCCESS, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        if (fromActivation) {
                                            proceedAfterActivation();
                                        } else {
                                            resetAndFinish();
                                        }
                                    }

                                });
                        break;
                    // Shows the error stored by TupResponseHandler; nothing appears if it was
                    // already cleared.
                    case 14:
                        if (pendingError != null) {
                            errorDialog = createErrorDialog(pendingError, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingError = null;
                                }
                            });
                        }
                        break;
                    // Shows the no-internet message for this state.
                    case 12:
                        errorDialog = createErrorDialog(DialogID.ERROR_NO_INTERNET, null);
                        break;
                }
            }
        });
    }

    /**
     * With legacy activation support, the welcome screen gets the stored pin; otherwise the quick
     * tour starts. The shared state is reset either way.
     */
    public void proceedAfterActivation() {
        if (ConfigManager.getInstance(this).getBoolConfig(ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT)) {
            startActivity(QuaveVexIntents.SHOW_WELCOME.getIntentObj(getApplicationContext())
                          .putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), pin));
        } else {
            startActivity(QuaveVexIntents.SHOW_QUICKTOUR.getIntentObj(getApplicationContext()));
        }
        resetAndFinish();
    }

    /**
     * Clearing the static manager makes the next launch build a new one with a fresh response
     * handler. Clearing pendingError keeps an old failure from appearing there.
     */
    private void resetAndFinish() {
        subKeyManager = null;
        pendingError = null;
        errorDialog = null;
        finish();
    }

    /**
     * Builds the message in two steps: pick a string resource from the error kind and promo type,
     * then fill in the login URL for SUB_KEY_ERROR_EBIZEXISTS only. The title is the app name, and
     * the title resource becomes the message when the promo type matches neither 1 nor 2. Returns
     * null if showing fails, with the exception logged.
     */
    private Dialog createErrorDialog(DialogID id, DialogInterface.OnClickListener clickListener) {
        String errString;

        int errStrDialogId = R.string.ws_sub_key_title;

        switch (id) {
            case ERROR_NO_INTERNET:
                errStrDialogId = R.string.ws_activation_sms_error_timeout;
                break;
            case SUB_KEY_ERROR_USED:
                if (mPromoCodeType == 2) {
                    errStrDialogId = R.string.ws_ecard_key_error_used;
                } else if (mPromoCodeType == 1) {
                    errStrDialogId = R.string.ws_sub_key_error_used;
                }
                break;
            case SUB_KEY_ERROR_INVALID:
                if (mPromoCodeType == 2) {
                    errStrDialogId = R.string.ws_ecard_key_error_invalid;
                } else if (mPromoCodeType == 1) {
                    errStrDialogId = R.string.ws_sub_key_error_invalid;
                }
                break;
            case SUB_KEY_ERROR_EBIZEXISTS:
                if (mPromoCodeType == 2) {
                    errStrDialogId = R.string.ws_ecard_key_error_ebizexists;
                } else if (mPromoCodeType == 1) {
                    errStrDialogId = R.string.ws_sub_key_error_ebizexists;
                }
                break;
            case SUB_KEY_ERROR_LOWER_ORDER:
                if (mPromoCodeType == 2) {
                    errStrDialogId = R.string.ws_ecard_key_error_lower_order;
                } else if (mPromoCodeType == 1) {
                    errStrDialogId = R.string.ws_sub_key_error_lower_order;
                }
                break;
            case SUB_KEY_ERROR_LENGTH:
                if (mPromoCodeType == 2) {
                    errStrDialogId = R.string.ws_ecard_key_error_too_long;
                } else if (mPromoCodeType == 1) {
                    errStrDialogId = R.string.ws_sub_key_error_too_long;
                }
                break;
            case SUB_KEY_ERROR_LICENSE_MISMATCH:
                errStrDialogId = R.string.ws_sub_key_error_license_mismatch;
                break;
            default:
        }

        errString = getString(errStrDialogId);

        switch (id) {
            case SUB_KEY_ERROR_EBIZEXISTS:
                // The server login URL read from configuration in onCreate is substituted into the
                // message.
                errString = StringFormatter.format(errString, new String[]{serverLoginUrl});
                break;
            default:
                break;
        }

        AlertDialogCompat dialog = null;
        AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(this).setMessage(errString)
                                     .setTitle(appName)
                                     .setPositiveButton(R.string.ok_string, 1, clickListener);

        dialog = builder.create();

        dialog.setOnKeyListener(DialogUtils.keyListener);

        // A failure to show is logged and reported to the caller as null instead of propagating.
        try {
            dialog.show();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "exception raised ", e);
            dialog = null;
        }
        return dialog;
    }

    /**
     * Reads the result code of the first command. A result of 0 clears the pending TUP flag in
     * DataStorage, and 1 to 5 each set a pendingError and return false. Any other number returns
     * true without touching storage or pendingError. A non-numeric result, or a reply with no
     * TupCommand first, is reported as ERROR_NO_INTERNET.
     */
    class TupResponseHandler implements CommandResponseListener {
        @Override
        public boolean onCommandResponse(Context context, String status, Command[] command) {
            if (command != null && command.length > 0 && command[0] instanceof TupCommand) {
                Command cmd = command[0];
                cmd.parseResponse();
                try {

                    // Integer.parseInt also throws NumberFormatException for a null field, so an
                    // absent result lands in the catch.
                    int result = Integer.parseInt(cmd.getField(TupCommand.KEY_RESULT));
                    boolean isSuccess = true;
                    switch (result) {
                        case 0:

                            DataStorage dataStorage = DataStorage.getInstance(getApplicationContext());
                            dataStorage.setTupPending(false);

                            break;
                        case 1:
                            isSuccess = false;
                            pendingError = DialogID.SUB_KEY_ERROR_INVALID;
                            break;
                        case 2:
                            isSuccess = false;
                            pendingError = DialogID.SUB_KEY_ERROR_USED;
                            break;
                        case 3:
                            isSuccess = false;
                            pendingError = DialogID.SUB_KEY_ERROR_LOWER_ORDER;
                            break;
                        case 4:
                            isSuccess = false;
                            pendingError = DialogID.SUB_KEY_ERROR_EBIZEXISTS;
                            break;
                        case 5:
                            isSuccess = false;
                            pendingError = DialogID.SUB_KEY_ERROR_LICENSE_MISMATCH;
                            break;
                    }
                    return isSuccess;

                } catch (NumberFormatException e) {
                    Logger.error(LOG_TAG, "Error in parsing server response for tup command", e);
                    pendingError = DialogID.ERROR_NO_INTERNET;
                    return false;
                }

            }
            pendingError = DialogID.ERROR_NO_INTERNET;
            return false;
        }
    }
}
