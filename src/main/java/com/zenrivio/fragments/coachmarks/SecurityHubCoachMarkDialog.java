/*
 * Adds three coach marks, for the breach, threats and visited counts in that order, at the
 * positions in the SecurityHubCoachMarkDialogData given to the Factory. Once the dialog is shown,
 * it clears the security-hub-pending setting.
 */
package com.zenrivio.fragments.coachmarks;

import android.widget.FrameLayout;

import com.quavevex.suite.R;
import com.zenrivio.verizon.settings.VerizonSettings;

/** Coach marks for the insights counts of the security hub. */
public class SecurityHubCoachMarkDialog extends CoachMarkDialog {
    public static final Factory factory = new Factory();

    /**
     * Dialogs are made through this shared instance rather than a static method.
     */
    public static class Factory {
        public SecurityHubCoachMarkDialog create(SecurityHubCoachMarkDialogData data) {
            return withData(new SecurityHubCoachMarkDialog(), data);
        }
    }

    @Override
    void addMarks(FrameLayout overlay) {
        SecurityHubCoachMarkDialogData data = (SecurityHubCoachMarkDialogData) getData();
        // Without data there are no positions, so the overlay gets no marks.
        if (data == null) {
            return;
        }
        addMark(overlay, data.breachLocation, R.string.coach_mark_breach);
        addMark(overlay, data.threatsLocation, R.string.coach_mark_threats);
        addMark(overlay, data.visitedLocation, R.string.coach_mark_visited);
    }

    @Override
    void onShown() {
        VerizonSettings.getInstance(getContext()).setSecurityHubPending(false);
    }
}
