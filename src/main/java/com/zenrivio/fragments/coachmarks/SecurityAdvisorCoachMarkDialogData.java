package com.zenrivio.fragments.coachmarks;

import java.io.Serializable;

/** Window position of the security advisor tile that its coach mark points at. */
public class SecurityAdvisorCoachMarkDialogData implements Serializable {
    final int[] advisorLocation;

    public SecurityAdvisorCoachMarkDialogData(int[] advisorLocation) {
        this.advisorLocation = advisorLocation;
    }
}
