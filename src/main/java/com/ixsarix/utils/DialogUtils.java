package com.ixsarix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zenrivio.ixsarix.resources.R;

/**
 * The anti-theft part's messages to the user.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    /** Keeps the search key from closing the app's dialogs. */
    public static final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    public static final DialogInterface.OnKeyListener blockSearchKeyListener = keyListener;

    /** A dialog with the error text of the id, titled with the app's name; ok runs the listener. */
    public static AlertDialog showDialog(Activity activity, Constants.DialogID id, DialogInterface.OnClickListener ok) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(com.zenrivio.wsstorage.SettingsStore.getInstance(activity).getAppName())
                .setMessage(com.zenrivio.utils.ErrorTextUtils.getErrorMessage(activity, id))
                .setPositiveButton(android.R.string.ok, ok).create();
        dialog.setOnKeyListener(keyListener);
        dialog.show();
        return dialog;
    }

    /** A message under the given title; ok runs the listener. */
    public static AlertDialog showMessageDialog(Context activity, CharSequence title, CharSequence message,
            DialogInterface.OnClickListener ok) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, ok).create();
        dialog.setOnKeyListener(keyListener);
        dialog.show();
        return dialog;
    }

    public static void showToast(Context context, Constants.ToastID id) {
        showToast(context, id, Toast.LENGTH_LONG);
    }

    /** duration: Toast.LENGTH_SHORT, LENGTH_LONG, or milliseconds (long when over 2 s). */
    public static void showToast(Context context, Constants.ToastID id, int duration) {
        int length = duration == Toast.LENGTH_SHORT || (duration > Toast.LENGTH_LONG && duration <= 2000)
                ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Toast.makeText(context, text(id), length).show();
    }

    private static int text(Constants.ToastID id) {
        switch (id) {
        case ACTIVATION_SUCCESS: return R.string.ws_toast_activation_success;
        case PHONE_NUM_VERIFIED: return R.string.ws_toast_phone_num_verified;
        case EMAIL_INVALID: return R.string.ws_toast_email_invalid;
        case EMAIL_DUPLICATE: return R.string.ws_toast_email_duplicate;
        case ACENTER_DEVICE_ADMIN: return R.string.ws_toast_device_admin;
        case USER_BEING_TRACKED: return R.string.ws_toast_user_being_tracked;
        case BACKUP_BEFORE_WIPE_COMPLETED: return R.string.ws_toast_backup_before_wipe_completed;
        case WIPE_COMPLETED: return R.string.ws_toast_wipe_completed;
        case NO_DATA_TO_BACKUP: return R.string.ws_toast_no_data_to_backup;
        case BACKUP_UNSUCCESSFUL: return R.string.ws_toast_backup_unsuccessful;
        case WIPE_CANCELLED: return R.string.ws_toast_wipe_cancelled;
        default: return R.string.ws_toast_reset_server_error;
        }
    }

    /** Shows the dialog of the id given by its ordinal (Constants.DialogID). */
    public static void showDialogById(Activity activity, int id) {
        MessageDialogUtils.show(activity, Constants.DialogID.values()[id], null);
    }

    /** Takes the error mark off a field and hides its note. */
    public static void clearFieldError(android.widget.EditText field, android.widget.TextView note) {
        field.setError(null);
        if (note != null) {
            note.setVisibility(android.view.View.GONE);
        }
    }

    /** Marks a field as wrong and shows its note. */
    public static void showFieldError(Activity activity, android.widget.EditText field, android.widget.TextView note) {
        com.zenrivio.utils.ErrorTextUtils.showErrorIcon(activity, field, null);
        if (note != null) {
            note.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * The error of the id (string "dialog_" and its name in lower case): as a dialog whose button
     * runs the listener, or (asDialog false) in the given title and text views, with no dialog.
     */
    public static android.app.Dialog showError(Context context, Constants.DialogID id, DialogInterface.OnClickListener ok,
            boolean asDialog, android.widget.TextView title, android.widget.TextView text) {
        int message = context.getResources().getIdentifier("dialog_" + id.name().toLowerCase(java.util.Locale.US),
                "string", context.getPackageName());
        String appName = com.zenrivio.wsstorage.SettingsStore.getInstance(context).getDefaultTitle();
        if (!asDialog) {
            if (title != null) {
                title.setText(appName);
            }
            if (text != null) {
                text.setText(message);
            }
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(appName).setMessage(message)
                .setPositiveButton(android.R.string.ok, ok).create();
        dialog.setOnKeyListener(keyListener);
        dialog.show();
        return dialog;
    }
}
