/*
 * Places an outgoing call to a number on the support list and checks that the call is held and the
 * call-with-data screen is started instead. The screen's button is then expected to place the call
 * itself. The broadcast runs its receiver only after the main looper is idled, and the dialog is
 * built from the intent the receiver started, so the button acts on that same number.
 */
package com.renratro.android.mts.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renratro.android.mts.activity.SettingSnapshotDialog;
import com.renratro.android.mts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutGoingCallReceiverTest
{
    /** A call to the support number is held and the call-with-data screen comes up; its button places the call. */
    @Test
    public void aCallToSupportOffersTheCallWithData()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The support list is one string with one number per line; the test's number is on the
        // second line, so more than the first entry must be matched.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("mts-support-number-list", "611\n8005550100").commit();
        // An ordered broadcast, with the dialled number in the standard extra, as the system sends
        // when a call is started.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "8005550100"), null);
        // Idling the main looper delivers the broadcast, so the started activity is queued before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingSnapshotDialog.class.getName(), shown.getComponent().getClassName());
        // The dialog gets the receiver's own intent, so it knows which number was held.
        SettingSnapshotDialog dialog = Robolectric.buildActivity(SettingSnapshotDialog.class, shown).setup().get();
        dialog.findViewById(R.id.settings_call_with_data_button).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the number first dialled, as a tel URI.
        assertEquals("tel:8005550100", call.getDataString());
    }
}
