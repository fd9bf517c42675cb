/*
 * Shows one coach mark, with the advisor text, at the tile position held in the
 * SecurityAdvisorCoachMarkDialogData the dialog was created with, and clears the advisor-pending
 * setting once shown.
 */
package com.zenrivio.fragments.coachmarks;

import android.widget.FrameLayout;

import com.quavevex.suite.R;
import com.zenrivio.verizon.settings.VerizonSettings;

/** Coach mark for the security advisor tile. */
public class SecurityAdvisorCoachkMarkDialog extends CoachMarkDialog {
    public static SecurityAdvisorCoachkMarkDialog create(SecurityAdvisorCoachMarkDialogData data) {
        return withData(new SecurityAdvisorCoachkMarkDialog(), data);
    }

    @Override
    void addMarks(FrameLayout overlay) {
        SecurityAdvisorCoachMarkDialogData data = (SecurityAdvisorCoachMarkDialogData) getData();
        // Without data there is no position to point at, so the overlay gets no mark.
        if (data == null) {
            return;
        }
        addMark(overlay, data.advisorLocation, R.string.coach_mark_advisor);
    }

    @Override
    void onShown() {
        VerizonSettings.getInstance(getContext()).setAdvisorPending(false);
    }
}
