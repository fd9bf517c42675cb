package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renratro.android.common.ResourceIds;

/**
 * Shows an alert dialog with the title and message taken from the launching intent.
 */
public class AlertDialogActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.Layout.layout_alert_dialog);

        // The error title and message come from the launching intent.
        String message = getIntent().getStringExtra("com.renratro.android.extra.error.message");
        String title = getIntent().getStringExtra("com.renratro.android.extra.error.title");

        if (title == null)
        {
            title = getString(ResourceIds.Str.error);
        }

        // A message equal to the server's cancellation text, ignoring case, is replaced with the
        // local cancelled text. A null message skips this check.
        if ((message != null) && (message.equalsIgnoreCase(getString(ResourceIds.Str.subscription_error_message_server_cancelled))))
        {
            message = getString(ResourceIds.Str.subscription_error_message_cancelled);
        }

        // The dialog is not cancelable, so only OK closes it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(
                ResourceIds.Str.ok, new AlertDismissListener(this)).setCancelable(false).create();

        alertDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consumes Back so the screen stays until OK is pressed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored; the dialog is closed with its button.
    }

}
