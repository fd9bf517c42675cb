package com.ixsarix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.ixsarix.resources.R;

/**
 * The menu's disconnect, offered where the app can't be uninstalled (a system app): once the user
 * confirms, the device's disconnect command runs here and clears the account's data.
 */
public class DisconnectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.disconnect_string)
                .setMessage(R.string.ws_disconnect_confirm_msg)
                .setPositiveButton(R.string.ws_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Command disconnect = CommandManager.getInstance(DisconnectActivity.this).createCommand("DC");
                        if (disconnect != null) {
                            disconnect.execute();
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.ws_no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
