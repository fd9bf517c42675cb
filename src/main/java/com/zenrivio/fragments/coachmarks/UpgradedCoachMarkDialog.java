package com.zenrivio.fragments.coachmarks;

import android.widget.FrameLayout;

import com.quavevex.suite.R;
import com.zenrivio.verizon.settings.VerizonSettings;

/** Coach marks for the features gained by an upgrade. */
public class UpgradedCoachMarkDialog extends CoachMarkDialog {
    public static UpgradedCoachMarkDialog create(CoachMarkDialogData data) {
        return withData(new UpgradedCoachMarkDialog(), data);
    }

    @Override
    void addMarks(FrameLayout overlay) {
        CoachMarkDialogData data = (CoachMarkDialogData) getData();
        if (data == null) {
            return;
        }
        addMark(overlay, data.securityLocation, R.string.coach_mark_security);
        addMark(overlay, data.safeWifiLocation, R.string.coach_mark_safe_wifi);
        addMark(overlay, data.idtpLocation, R.string.coach_mark_idtp);
        addMark(overlay, data.activityLocation, R.string.coach_mark_activity);
        addMark(overlay, data.navLocation, R.string.coach_mark_nav);
        addMark(overlay, data.breachLocation, R.string.coach_mark_breach);
        addMark(overlay, data.threatsLocation, R.string.coach_mark_threats);
        addMark(overlay, data.visitedLocation, R.string.coach_mark_visited);
        addMark(overlay, data.advisorLocation, R.string.coach_mark_advisor);
    }

    @Override
    void onShown() {
        VerizonSettings.getInstance(getContext()).setUpgradedCoachMarkPending(false);
    }
}
