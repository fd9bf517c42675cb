package com.renratro.android.util.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a screen's alert dialog: icon, title, message and up to two buttons with their listeners.
 */
public class DialogHelper
{
    private final Activity activity;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private AlertDialog dialog;
    private String title;
    private String message;

    /** The source names the screen that shows the dialog (for its log). */
    public DialogHelper(Activity activity, Class<?> source)
    {
        this.activity = activity;
    }

    public DialogHelper(Activity activity)
    {
        this(activity, activity.getClass());
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener)
    {
        positiveListener = listener;
    }

    public void setOkListener(DialogInterface.OnClickListener listener)
    {
        setPositiveListener(listener);
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener)
    {
        negativeListener = listener;
    }

    public void setConfirmListener(DialogInterface.OnClickListener listener)
    {
        setPositiveListener(listener);
    }

    public void setCancelListener(DialogInterface.OnClickListener listener)
    {
        setNegativeListener(listener);
    }

    public void showDialog(int iconId, String title, String message, String confirmText, String cancelText)
    {
        show(iconId, title, message, confirmText, cancelText);
    }

    /** Shows the dialog; a button whose text is null is left out. */
    public void show(int iconId, String title, String message, String positiveText, String negativeText)
    {
        this.title = title;
        this.message = message;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(iconId).setTitle(title).setMessage(message)
                .setCancelable(false);
        if (positiveText != null)
        {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null)
        {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        dialog = builder.create();
        dialog.show();
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    /** Changes the text of the dialog that is showing. */
    public void setMessage(String message)
    {
        this.message = message;
        if (dialog != null)
        {
            dialog.setMessage(message);
        }
    }

    public boolean isShowing()
    {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }
}
