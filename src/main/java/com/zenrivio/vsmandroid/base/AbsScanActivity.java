package com.zenrivio.vsmandroid.base;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.license.LicenseManager;

/**
 * Base of the scan screens: they open only while the licence has the scan feature, and they hand
 * their state over a configuration change (saveConfigurationState / restoreConfigurationState).
 */
public abstract class AbsScanActivity extends BaseActivity {

    /** The state a screen hands to its next instance across a configuration change. */
    protected static class BaseState {
    }

    private boolean savedState;

    /**
     * False (and the screen finishes) when the licence lacks the scan feature; otherwise the state
     * saved before a configuration change is restored.
     */
    protected boolean canCreate(Bundle savedInstanceState) {
        savedState = savedInstanceState != null;
        if (!new LicenseManager(this).isFeatureEnabled("vsm")) {
            finish();
            return false;
        }
        restoreConfigurationState();
        return true;
    }

    /** Whether this screen was created again from a saved state. */
    protected boolean hasSavedState() {
        return savedState;
    }

    protected BaseState saveConfigurationState() {
        return null;
    }

    protected BaseState restoreConfigurationState() {
        return (BaseState) getLastCustomNonConfigurationInstance();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        super.onRetainCustomNonConfigurationInstance();
        return saveConfigurationState();
    }
}
