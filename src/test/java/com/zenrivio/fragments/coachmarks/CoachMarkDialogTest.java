/*
 * Builds the basic coach mark dialog from position arrays, adds it to a bare activity, counts the
 * overlay's children, then taps the overlay to close it and checks that only the basic pending
 * flag is cleared while the premium and security hub flags stay set.
 */
package com.zenrivio.fragments.coachmarks;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.verizon.settings.VerizonSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoachMarkDialogTest {

    @Test
    public void marksTheGivenPositionsAndClosingClearsOnlyItsOwnSet() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VerizonSettings settings = VerizonSettings.getInstance(activity);
        // Without the advisor the basic set has no safe Wi-Fi, identity, breach, visited or advisor marks.
        CoachMarkDialogData data = new CoachMarkDialogData(new int[]{10, 20}, null, null,
                new int[]{10, 200}, new int[]{0, 0}, null, new int[]{100, 60}, null);
        BasicCoachMarkDialog dialog = BasicCoachMarkDialog.factory.create(data);
        // commitNow creates the dialog's view at once, so it can be read on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, dialog.getTag()).commitNow();

        ViewGroup overlay = (ViewGroup) dialog.getView();
        // security, activity, navigation and threats, and the close label
        assertEquals(5, overlay.getChildCount());

        // Idling after the click lets the close and its settings writes finish before the flags
        // are read.
        overlay.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.isBasicCoachMarkPending());
        assertTrue(settings.isPremiumCoachMarkPending());
        assertTrue(settings.isSecurityHubPending());
    }
}
