/*
 * Asks a departing user why they are uninstalling, sends the answer to the server as an FB
 * command, then starts the app's uninstall. onCreate builds the whole screen: it fills the app
 * name into one reason label and wires the back and send buttons. The send handler holds all of
 * the logic. Sending needs at least one checked reason or some typed text; otherwise an error
 * dialog appears and nothing is sent.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.commands.UserFeedbackCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

public class UnInstallFeedbackActivity extends BaseActivity implements ActionBarListener, ActivityPlugin {

    private static String logTag = "UnInstallFeedbackActivity";
    private ImageView backImage = null;
    private Activity activity;
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getApplicationContext();

        // The action bar is hidden; the back image in the layout gives the way out by finishing
        // the activity.
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        setContentView(R.layout.uninstall_feedback_view);
        activity = this;

        // Ellipsize long titles.
        TextView titleTv = findViewById(android.R.id.title);
        if(titleTv != null){
            titleTv.setEllipsize(TextUtils.TruncateAt.END);
        }

        // The label text is a template, and StringFormatter fills in the app name taken from
        // SettingsStore.
        TextView view = findViewById(R.id.user_feedback_general_reason_other);
        String text = view.getText().toString();
        text = StringFormatter.format(text, new String[]{SettingsStore.getInstance(this).getAppName()});
        view.setText(text);
        // Declared final so the send listener below can read them.
        final CheckBox reason1 = findViewById(R.id.ws_user_feedback_reason1);
        final CheckBox reason2 = findViewById(R.id.ws_user_feedback_reason2);
        final CheckBox reason3 = findViewById(R.id.ws_user_feedback_reason3);
        final CheckBox reason4 = findViewById(R.id.ws_user_feedback_reason4);
        final CheckBox reason5 = findViewById(R.id.ws_user_feedback_reason5);
        final CheckBox reason6 = findViewById(R.id.ws_user_feedback_reason6);
        final CheckBox reason7 = findViewById(R.id.ws_user_feedback_reason7);
        final CheckBox reason8 = findViewById(R.id.ws_user_feedback_reason8);
        final EditText feedbackText = findViewById(R.id.ws_user_feedback);


        backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });
        Button sendButton = findViewById(R.id.ws_user_feedback_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submission needs something: with every box unchecked and the text empty, the
                // error dialog is shown and the handler returns before any command is built.
                String feedback = feedbackText.getText().toString();
                int flags = 0;
                if (!reason1.isChecked() && !reason2.isChecked() && !reason3.isChecked() && !reason4.isChecked()
                        && !reason5.isChecked() && !reason6.isChecked() && !reason7.isChecked() && !reason8.isChecked() && TextUtils.isEmpty(feedback)) {
                    showErrorDialog(activity);
                    return;
                }

                // Each checked reason adds its flag to the total, so with reasons 1 and 3 checked,
                // flags is REASON_1's flag plus REASON_3's flag.
                if (reason1.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_1.getFlag());
                if (reason2.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_2.getFlag());
                if (reason3.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_3.getFlag());
                if (reason4.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_4.getFlag());
                if (reason5.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_5.getFlag());
                if (reason6.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_6.getFlag());
                if (reason7.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_7.getFlag());
                if (reason8.isChecked())
                    flags += (UserFeedbackCommand.UserReasons.USER_FEEDBACK_REASON_8.getFlag());
                // The debug line includes the free text the user typed.
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.debug(logTag, "flags = " + flags + ", feedback: " + feedback);
                }

                // Fields sent: t is always 1, o is the summed reason flags, mod is the device type
                // id from ConfigManager, and m is the text, added only when it is not empty.
                CommandDispatcher dispatcher = new CommandDispatcher(activity, false);
                WSBaseCommand cmd = (WSBaseCommand) CommandManager.getInstance(activity).createCommand(Commands.FB.toString());
                cmd.putField(
                        UserFeedbackCommand.Keys.t.toString(),
                        String.valueOf(1));
                cmd.putField(UserFeedbackCommand.Keys.o.toString(), String.valueOf(flags));
                ConfigManager configMgr = ConfigManager.getInstance(context);
                cmd.putField(UserFeedbackCommand.Keys.mod.toString(), configMgr.getDeviceTypeId());
                if (!TextUtils.isEmpty(feedback))
                    cmd.putField(UserFeedbackCommand.Keys.m.toString(), feedback);

                dispatcher.addCommand(cmd);
                dispatcher.dispatch();

                // The uninstall starts right after dispatch is called, followed by the thanks
                // toast and finish.
                CommonPhoneUtils.uninstallApp(activity);

                MessageToast.makeText(activity, R.string.user_feedback_thanks_msg,
                        Toast.LENGTH_LONG).show();

                finish();
            }
        });
    }

    /**
     * Shows a dialog with a single OK button, titled and worded from resources; OK only dismisses
     * it and leaves the form as it was.
     */
    private void showErrorDialog(Context context) {

        AlertDialogCompat.AlertDialogBuilder alertDialogBuilder = new AlertDialogCompat.AlertDialogBuilder(
                this)
                .setTitleResource(R.string.ws_user_feedback)
                .setMessageResource(R.string.ws_user_feedback_error_msg);
        alertDialogBuilder.setButtonLayout(0);

        alertDialogBuilder.addButton(R.string.ok, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
       alertDialogBuilder.show();
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
