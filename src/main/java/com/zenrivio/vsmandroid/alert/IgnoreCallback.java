package com.zenrivio.vsmandroid.alert;

import android.app.Activity;
import android.content.Intent;

import com.zenrivio.utils.RuntimeRepository;
import com.zenrivio.vsmandroid.AlertDetails;

/**
 * Opens the threat's details screen for the prepared alert; with hide set, in the mode that
 * restores a trusted (ignored) item.
 */
public class IgnoreCallback implements ThreatNotice.ThreatAlertCallback {
    private final Activity activity;
    private final boolean hide;

    public IgnoreCallback(Activity activity, boolean hide) {
        this.activity = activity;
        this.hide = hide;
    }

    @Override
    public void onAlertReady(ThreatNotice notice, ThreatNotice.ThreatAlertListener listener) {
        RuntimeRepository repository = RuntimeRepository.getInstance();
        Intent intent = new Intent(activity, AlertDetails.class);
        intent.putExtra("alert_threat", repository.add(notice.getThreat()));
        intent.putExtra("alert_threat_listener", repository.add(listener));
        intent.putExtra("is_show_ignore_file", hide);
        activity.startActivity(intent);
    }
}
