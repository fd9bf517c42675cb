/*
 * Robolectric tests of two shared screens: the alert activity, given a server error message
 * through an extra, and the thank-you activity, given a flag for the store link and an intent to
 * start on close.
 */
package com.renratro.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.common.activity.AlertDialogActivity;
import com.renratro.android.common.activity.ThankYouActivity;
import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ThankYouAndAlertTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** The server's cancelled-subscription code shows as its text, and OK closes the alert screen. */
    @Test
    public void alertShowsTheCancelledSubscriptionText()
    {
        // The extra holds the server-cancelled string, while the dialog shows a different
        // resource, so the activity maps one text to the other.
        ActivityController<AlertDialogActivity> screen = Robolectric.buildActivity(AlertDialogActivity.class,
                new Intent(app, AlertDialogActivity.class).putExtra("com.renratro.android.extra.error.message",
                        app.getString(R.string.subscription_error_message_server_cancelled))).setup();
        // The alert is shown during setup, so it is the latest dialog.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.subscription_error_message_cancelled), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work from the click so the activity has been asked to finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    /** The thank-you page offers the store link when asked, and closing goes on to the next screen. */
    @Test
    public void thankYouGoesOnToTheNextScreen()
    {
        // Only the action of the next intent is checked, so a bare view intent is enough.
        Intent next = new Intent(Intent.ACTION_VIEW);
        ThankYouActivity page = Robolectric.buildActivity(ThankYouActivity.class, new Intent(app, ThankYouActivity.class)
                .putExtra("com.renratro.android.extra.show.google.play.link.on.thank.you.page", true)
                .putExtra("nextActivity", next)).setup().get();
        // With the store-link flag on, the layout holds four children.
        assertEquals(4, ((android.view.ViewGroup) page.findViewById(R.id.thank_you_layout)).getChildCount());
        // Called directly with no view.
        page.clickClose(null);
        // Closing starts the intent passed as nextActivity and finishes the page.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(page.isFinishing());
    }
}
