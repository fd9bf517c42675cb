/*
 * Builds an AlertDialogCompat through its builder and checks the dialog it shows. The show
 * listener gets the same instance, and the builder's dialog id is returned. addButton fills the
 * positive slot while the unused neutral button stays hidden. Clicking the negative button calls
 * its listener with BUTTON_NEGATIVE and dismisses the dialog.
 */
package com.zenrivio.app;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogCompatTest {

    @Test
    public void builtDialogShowsItsButtonsInTheirPlacesAndCallsBack() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // One-element arrays let the anonymous listeners write results, since captured locals must
        // be effectively final.
        final int[] clicked = {0};
        final AlertDialogCompat[] shown = new AlertDialogCompat[1];
        AlertDialogCompat dialog = new AlertDialogCompat.Builder(activity)
                .setTitle("Title").setSubtitle("Sub", true).setMessage("Message")
                .setCancelable(false)
                .addButton("First", 0, null)
                .setNegativeButton("No", 1, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { clicked[0] = which; }
                })
                .setOnShowListener(new AlertDialogCompat.OnShowListener() {
                    @Override public void onShow(AlertDialogCompat d) { shown[0] = d; }
                })
                .setDialogId(7)
                .show();
        // Runs the queued show callbacks before the listener's result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, shown[0]);
        assertTrue(dialog.isShowing());
        assertEquals(7, dialog.getDialogId());
        // addButton takes the first free place: the positive one.
        assertEquals("First", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // clicked starts at 0, so a call with BUTTON_NEGATIVE (-2) can be told apart from no call
        // at all.
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
