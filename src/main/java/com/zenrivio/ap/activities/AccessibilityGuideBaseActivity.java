package com.zenrivio.ap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.monitor.MonitorChecker;

/**
 * The accessibility guide's screen: once the user confirms, it opens the system accessibility
 * settings and, when the app's accessibility service is on, goes back to the screen that asked
 * ("base-activity") with RESULT_OK.
 */
public class AccessibilityGuideBaseActivity extends BaseActivity
        implements MMSAccessibilityService.AccessibilityServiceListener {
    private boolean waitingForSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MonitorChecker.getInstance(this).isAccessibilityEnabled()) {
            onAccessibilityEnabled();
        }
    }

    /** The user agreed: the system accessibility settings open and the guide waits for the service. */
    protected void onAccessibilityGuideConfirmed() {
        waitingForSettings = true;
        MonitorChecker.getInstance(this).enable(true, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForSettings && MonitorChecker.getInstance(this).isAccessibilityEnabled()) {
            onAccessibilityEnabled();
        }
    }

    @Override
    public void onAccessibilityServiceStatusChanged(boolean enabled) {
        if (enabled && waitingForSettings) {
            runOnUiThread(this::onAccessibilityEnabled);
        }
    }

    @Override
    public void onAccessibilityEventReceived(AccessibilityEvent event) {
    }

    private void onAccessibilityEnabled() {
        if (isFinishing()) {
            return;
        }
        waitingForSettings = false;
        MonitorChecker.getInstance(this).removeListener(this);
        Intent base = getIntent().getParcelableExtra("base-activity");
        if (base != null) {
            startActivity(base);
        }
        setResult(RESULT_OK);
        finish();
    }
}
