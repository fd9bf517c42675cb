/*
 * Shows at once an alert with a title resource, a message text and a single positive button whose
 * click goes to the given listener; the back key cannot close it.
 */
package com.renratro.android.util.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a one-button error dialog that cannot be cancelled.
 */
public class RemoveButtonListener2
{
    public static void showDialog(Activity activity, int titleId, String message, int buttonId,
            DialogInterface.OnClickListener listener)
    {
        new AlertDialog.Builder(activity).setTitle(titleId).setMessage(message).setCancelable(false)
                .setPositiveButton(buttonId, listener).show();
    }
}
