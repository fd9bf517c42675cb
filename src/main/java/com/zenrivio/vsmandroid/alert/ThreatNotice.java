package com.zenrivio.vsmandroid.alert;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * An alert about one threat, prepared by ThreatActionManager for the screen that shows it.
 */
public class ThreatNotice {

    /** Told when the screen showing the alert is closed, with the threat as it is then. */
    public interface ThreatAlertListener {
        void onAlertClosed(Threat threat);
    }

    /** Receives the prepared alert and the listener to tell when it closes. */
    public interface ThreatAlertCallback {
        void onAlertReady(ThreatNotice threat, ThreatAlertListener listener);
    }

    private final Threat threat;

    ThreatNotice(Threat threat) {
        this.threat = threat;
    }

    public Threat getThreat() {
        return threat;
    }
}
