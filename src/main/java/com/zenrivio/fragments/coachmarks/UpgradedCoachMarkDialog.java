package com.zenrivio.fragments.coachmarks;

import com.zenrivio.verizon.settings.VerizonSettings;

/** Coach marks for the features gained by an upgrade. */
public class UpgradedCoachMarkDialog extends CoachMarkDialog {
    public static UpgradedCoachMarkDialog create(CoachMarkDialogData data) {
        return withData(new UpgradedCoachMarkDialog(), data);
    }

    @Override
    void onShown() {
        VerizonSettings.getInstance(getContext()).setUpgradedCoachMarkPending(false);
    }
}
