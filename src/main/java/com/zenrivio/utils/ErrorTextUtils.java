package com.zenrivio.utils;

import android.content.Context;
import android.widget.EditText;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.Constants;

/**
 * The short error texts shown in a screen's banner, and the error mark on a field.
 */
public class ErrorTextUtils {

    /** The banner text for a dialog id; "" for the ids shown as a full dialog instead. */
    public static String getErrorMessage(Context context, Constants.DialogID id) {
        switch (id) {
            case PIN_INCORRECT:
            case PIN_OLD_INCORRECT:
                return context.getString(R.string.ws_pin_incorrect_msg);
            case PIN_FORMAT_ERROR:
            case CHANGE_PIN_FORMAT_ERROR:
                return context.getString(R.string.ws_pin_format_error_msg);
            case PIN_TEMP_EXPIRED:
                return context.getString(R.string.ws_pin_temp_expired_msg);
            case PIN_CHANGE_MISMATCH:
            case CHANGE_PIN_MISMATCH:
                return context.getString(R.string.ws_pin_change_mismatch_msg);
            case PIN_TEMP_INVALID_SIM:
                return context.getString(R.string.ws_pin_temp_invalid_sim_msg);
            case ERROR_NO_INTERNET:
                return context.getString(R.string.ws_error_no_internet_msg);
            default:
                return "";
        }
    }

    /** Marks the field as wrong (nothing when there is no field). */
    public static void showErrorIcon(Context context, EditText field, CharSequence text) {
        if (field != null) {
            field.setError(text == null ? "" : text);
            field.requestFocus();
        }
    }

    /** The errors shown as a full dialog (those with no banner text); any button runs the listener. */
    public static void showErrorDialog(Context context, Constants.DialogID id,
            android.content.DialogInterface.OnClickListener listener) {
        int message = id == Constants.DialogID.ERROR_INVALID_SIM_STATE
                ? R.string.ws_error_invalid_sim_state_msg : R.string.ws_error_no_internet_msg;
        new android.app.AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }
}
