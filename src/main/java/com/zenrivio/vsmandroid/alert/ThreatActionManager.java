/*
 * Keeps at most one open alert notice per threat key in a shared map. prepareAlert records a fresh
 * notice and hands it to the callback with a listener, which removes the entry when the alert
 * closes. A null callback just drops the key's entry, and a null threat is ignored. Every map
 * access is synchronized on the map.
 */
package com.zenrivio.vsmandroid.alert;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.HashMap;
import java.util.Map;

/**
 * Prepares the alerts about threats: one open alert per threat key; the alert is dropped when its
 * screen closes (or at once when no screen is to show it).
 */
public final class ThreatActionManager {
    private static ThreatActionManager instance;

    private final Map<String, ThreatNotice> openAlerts = new HashMap<String, ThreatNotice>();

    private ThreatActionManager() {
    }

    public static synchronized ThreatActionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThreatActionManager();
        }
        return instance;
    }

    public void prepareAlert(Threat threat, ThreatNotice.ThreatAlertCallback callback) {
        if (threat == null) {
            return;
        }
        final String key = threat.getKey();
        final ThreatNotice notice = new ThreatNotice(threat);
        if (callback == null) {
            synchronized (openAlerts) {
                openAlerts.remove(key);
            }
            return;
        }
        synchronized (openAlerts) {
            openAlerts.put(key, notice);
        }
        callback.onAlertReady(notice, new ThreatNotice.ThreatAlertListener() {
            @Override
            public void onAlertClosed(Threat closed) {
                synchronized (openAlerts) {
                    // Removes the entry only if it is still this notice, so closing an older alert
                    // for the same threat does not drop a newer one.
                    if (openAlerts.get(key) == notice) {
                        openAlerts.remove(key);
                    }
                }
            }
        });
    }
}
