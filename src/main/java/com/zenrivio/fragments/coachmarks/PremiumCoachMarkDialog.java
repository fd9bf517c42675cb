package com.zenrivio.fragments.coachmarks;

import com.zenrivio.verizon.settings.VerizonSettings;

/** Coach marks for the premium features on the dashboard. */
public class PremiumCoachMarkDialog extends CoachMarkDialog {
    public static PremiumCoachMarkDialog create(CoachMarkDialogData data) {
        return withData(new PremiumCoachMarkDialog(), data);
    }

    @Override
    void onShown() {
        VerizonSettings.getInstance(getContext()).setPremiumCoachMarkPending(false);
    }
}
