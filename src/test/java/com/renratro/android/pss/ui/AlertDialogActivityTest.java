package com.renratro.android.pss.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.common.util.concurrent.SettableFuture;
import com.renratro.android.pss.remote.AlertDialogBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest
{
    /** A dialog that the support agent sends shows its text, and the button picked goes back to the caller. */
    @Test
    public void theAnswerGoesBackToTheCaller() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        SettableFuture<Integer> answer = SettableFuture.create();
        app.registerReceiver(new AlertDialogBroadcastReceiver(answer), new IntentFilter("dialog.answer.1"), Application.RECEIVER_NOT_EXPORTED);

        Robolectric.buildActivity(AlertDialogActivity.class, new Intent(app, AlertDialogActivity.class)
                .putExtra("Title", "Support").putExtra("Message", "May we restart the app?")
                .putExtra("PositiveButtonText", "Yes").putExtra("NegativeButtonText", "No")
                .putExtra("CallerReceiverIntentIdentifier", "dialog.answer.1")).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Support", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(DialogInterface.BUTTON_POSITIVE), answer.get(60, TimeUnit.SECONDS));
    }
}
