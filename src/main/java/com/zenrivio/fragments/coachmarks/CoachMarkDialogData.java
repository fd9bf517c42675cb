/*
 * Holds fixed window positions for up to nine dashboard views, each an {x, y} pair that the dialog
 * uses as left and top margins. The eight-argument constructor leaves the advisor position null,
 * so that mark is not shown. Being Serializable lets the dialog keep the data in its arguments
 * bundle.
 */
package com.zenrivio.fragments.coachmarks;

import java.io.Serializable;

/**
 * Window positions of the dashboard views that the basic, premium and upgraded coach marks
 * point at; a null position has no mark.
 */
public class CoachMarkDialogData implements Serializable {
    /**
     * Index 0 is x and index 1 is y; null means no mark for this view.
     */
    final int[] securityLocation;
    final int[] safeWifiLocation;
    final int[] idtpLocation;
    final int[] activityLocation;
    final int[] navLocation;
    final int[] breachLocation;
    final int[] threatsLocation;
    final int[] visitedLocation;
    final int[] advisorLocation;

    public CoachMarkDialogData(int[] securityLocation, int[] safeWifiLocation, int[] idtpLocation,
                               int[] activityLocation, int[] navLocation, int[] breachLocation,
                               int[] threatsLocation, int[] visitedLocation) {
        // Passes null for advisorLocation, so the advisor mark is left out.
        this(securityLocation, safeWifiLocation, idtpLocation, activityLocation, navLocation,
                breachLocation, threatsLocation, visitedLocation, null);
    }

    public CoachMarkDialogData(int[] securityLocation, int[] safeWifiLocation, int[] idtpLocation,
                               int[] activityLocation, int[] navLocation, int[] breachLocation,
                               int[] threatsLocation, int[] visitedLocation, int[] advisorLocation) {
        this.securityLocation = securityLocation;
        this.safeWifiLocation = safeWifiLocation;
        this.idtpLocation = idtpLocation;
        this.activityLocation = activityLocation;
        this.navLocation = navLocation;
        this.breachLocation = breachLocation;
        this.threatsLocation = threatsLocation;
        this.visitedLocation = visitedLocation;
        this.advisorLocation = advisorLocation;
    }
}
