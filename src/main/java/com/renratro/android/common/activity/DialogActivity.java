/*
 * Shows the launching intent's dialogMessage extra in a warning dialog with an OK button. The
 * activity finishes when OK is tapped, or when it is paused or stopped while the dialog shows.
 * getDialog creates one DialogHelper on first use, and all these paths share it.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.util.CommonUtils;
import com.renratro.android.util.util.DialogHelper;

/**
 * Shows an error message from the launching intent in a dialog.
 */
public class DialogActivity extends Activity
{
    protected DialogHelper dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent launchIntent = getIntent();
        // A null or blank message shows no dialog, so this activity stays open without one.
        showErrorMessage(launchIntent.getStringExtra("com.renratro.android.extra.app.dialogMessage"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen while the dialog is up dismisses it and ends the activity; if no
        // dialog is showing, nothing happens.
        if (getDialog().isShowing())
        {
            getDialog().dismiss();
            finish();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (getDialog().isShowing())
        {
            getDialog().dismiss();
            finish();
        }
    }

    /**
     * Shows the error message in a warning dialog, unless it is blank.
     */
    public void showErrorMessage(String errorMessage)
    {
        if ((errorMessage != null) && (errorMessage.trim().length() > 0))
        {
            String errorTitle = getString(ResourceIds.Str.application_error_title);
            String okText = getString(ResourceIds.Str.ok);
            getDialog().show(ResourceIds.Drawable2.icon_dialog_warning, errorTitle, errorMessage, okText, null);
        }
    }

    /**
     * Returns the dialog helper, creating it on first use.
     */
    protected DialogHelper getDialog()
    {
        if (dialog == null)
        {
            dialog = new DialogHelper(this, null);
            dialog.setOkListener(new FinishOnClickListener());
        }
        return dialog;
    }

    private final class FinishOnClickListener implements android.content.DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Finishes first, then reports the dismissal to CommonUtils with true.
            DialogActivity.this.finish();
            CommonUtils.onDialogDismissed(true, getApplicationContext());
        }
    }
}
