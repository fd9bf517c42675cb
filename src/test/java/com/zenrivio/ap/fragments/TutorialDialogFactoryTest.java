/*
 * Checks the tutorial dialogs built by TutorialDialogFactory. Clicking the start tutorial's start
 * button clears the manager's show-tutorial flag, and after that the same dialog is built with a
 * "got it" button. The exposure-help dialog shows sections chosen by the flag bits passed to
 * prepareDialog. Each dialog is shown and the main looper idled before its views are searched.
 * withText is a depth-first finder that other tests in the package use to click buttons by label.
 */
package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogFactoryTest {

    /** The first text view (dialogs' buttons too) showing the given text. */
    static View withText(View view, String text) {
        // contentEquals compares characters directly against the CharSequence, so styled text
        // still matches. The first match in depth-first order wins, and null means no view shows
        // the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theStartTutorialIsOfferedOnceAndTheExposureHelpFollowsItsFlags() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The factory is bound to this activity, which supplies both the dialogs' context and the
        // strings used below.
        TutorialDialogFactory factory = TutorialDialogFactory.create(activity);

        Dialog start = factory.createTutorialDialog(TutorialDialogFactory.TUTORIAL_DIALOG_START);
        start.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing start is what the assertion below expects to clear the show-tutorial flag.
        withText(start.getWindow().getDecorView(), activity.getString(R.string.ap_tutorial_get_start)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is kept by the process-wide AppPrivacyManager, so the next build of the start
        // dialog sees it.
        assertFalse(AppPrivacyManager.getInstance(activity).isShowTutorial());
        // Once started, the same dialog only says it is understood.
        Dialog again = factory.createTutorialDialog(TutorialDialogFactory.TUTORIAL_DIALOG_START);
        again.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(withText(again.getWindow().getDecorView(), activity.getString(R.string.got_it)));

        // A not-rated system app: the not-rated help stays and the system-app note is added.
        Dialog help = factory.createTutorialDialog(TutorialDialogFactory.DIALOG_EXPOSURE_HELP_TUTORIAL);
        // The flags are combined with bitwise OR, so both the not-rated and the system-app
        // sections are asked for together.
        factory.prepareDialog(TutorialDialogFactory.DIALOG_EXPOSURE_HELP_TUTORIAL, help,
                TutorialDialogFactory.EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED
                        | TutorialDialogFactory.EXPOSURE_DIALOG_FLAG_HELP_SYSTEM);
        help.show();
        shadowOf(Looper.getMainLooper()).idle();
        View root = help.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.norated_help_content).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.system_app_help_container).getVisibility());
        // A rated app: the four risk levels are explained.
        factory.prepareDialog(TutorialDialogFactory.DIALOG_EXPOSURE_HELP_TUTORIAL, help,
                TutorialDialogFactory.EXPOSURE_DIALOG_FLAG_HELP_RATED);
        TextView high = (TextView) root.findViewById(R.id.ap_tutorial_risk_high);
        // The risk text is expected to be the title followed by " - " and then the level's
        // explanation.
        assertTrue(high.getText().toString().startsWith(activity.getString(R.string.ap_tutorial_risk_high_title) + " - "));
    }
}
