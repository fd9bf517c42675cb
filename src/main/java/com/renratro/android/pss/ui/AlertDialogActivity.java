/*
 * Shows a dialog built from intent extras over the lock screen and reports back through a
 * broadcast. onCreate reads the title, an HTML message, up to three button labels and a broadcast
 * action, then builds and shows an AlertDialog whose buttons share one click listener. onStop
 * broadcasts that action with a selection of 0 each time the activity stops, and onNewIntent
 * replaces the running instance with a fresh launch.
 */
package com.renratro.android.pss.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renratro.android.pss.R;

public class AlertDialogActivity extends Activity {
    /**
     * Action string of the broadcast sent from onStop, taken from the
     * CallerReceiverIntentIdentifier extra.
     */
    String callerReceiverIntent;
    boolean shouldFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Show over the lock screen, turn the screen on and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The no-title feature has to be requested before setContentView, or requestFeature
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("Title");
        String message = bundle.getString("Message");
        String positive = bundle.getString("PositiveButtonText");
        String negative = bundle.getString("NegativeButtonText");
        String neutral = bundle.getString("NeutralButtonText");
        callerReceiverIntent = bundle.getString("CallerReceiverIntentIdentifier");
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_dialog_view, null);
        TextView messageView = dialogView.findViewById(R.id.DialogContent);
        // The message is parsed as HTML and given LinkMovementMethod so that links in it respond
        // to taps.
        messageView.setText(Html.fromHtml(message));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        shouldFinish = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView);
        AlertDialogOnClickListener clickListener = new AlertDialogOnClickListener(this);

        // A button is added only for each label present, so the dialog has zero to three buttons,
        // all routed to the same listener.
        if (positive != null) {
            builder.setPositiveButton(positive, clickListener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, clickListener);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, clickListener);
        }
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.quick_question, menu);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sent whenever the activity stops being visible, always with DialogSelection 0.
        sendBroadcast(new Intent(callerReceiverIntent).putExtra("DialogSelection", 0));
        if (shouldFinish) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Finish the current Activity and start another Activity to bring the Activity on top
        finish();
        startActivity(intent);
    }
}
