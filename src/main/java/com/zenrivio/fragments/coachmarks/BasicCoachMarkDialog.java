/*
 * Basic set of coach marks: it shows the base dialog's default marks and, when dismissed, clears
 * the pending flag for the basic set in the settings store.
 */
package com.zenrivio.fragments.coachmarks;

import com.zenrivio.verizon.settings.VerizonSettings;

/** Coach marks for a new user's dashboard. */
public class BasicCoachMarkDialog extends CoachMarkDialog {
    public static final Factory factory = new Factory();

    public static class Factory {
        public BasicCoachMarkDialog create(CoachMarkDialogData data) {
            return withData(new BasicCoachMarkDialog(), data);
        }
    }

    @Override
    void onShown() {
        VerizonSettings.getInstance(getContext()).setBasicCoachMarkPending(false);
    }
}
