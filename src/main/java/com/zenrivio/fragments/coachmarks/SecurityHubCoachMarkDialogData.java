package com.zenrivio.fragments.coachmarks;

import java.io.Serializable;

/** Window positions of the three insights counts that the security hub coach marks point at. */
public class SecurityHubCoachMarkDialogData implements Serializable {
    final int[] breachLocation;
    final int[] threatsLocation;
    final int[] visitedLocation;

    public SecurityHubCoachMarkDialogData(int[] breachLocation, int[] threatsLocation, int[] visitedLocation) {
        this.breachLocation = breachLocation;
        this.threatsLocation = threatsLocation;
        this.visitedLocation = visitedLocation;
    }
}
