/*
 * Base for sub panes that leaves the pane when required permissions are missing and keeps a
 * premium label in step with the license. onStart registers with a LicenseManager and calls
 * onLicenseChanged at once, and onStop removes the registration, so license changes reach the pane
 * only while it is started. Each change goes through updatePremium, which hands the shared
 * mHandlePremiumChanged runnable to the UI thread before onPremiumChanged touches views. The need*
 * and getPermissions2Check helpers ask PermissionUtils about the features that getFeatures
 * returns, and treat any exception as nothing being needed.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.view.View;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Base class of sub panes.
 */
public class SubPaneFragment extends PaneFragment implements LicenseListener {
    private static final String TAG = "SubPaneFragment";

    @Override
    public void onResume() {
        super.onResume();
        String[] permissions = getPermissions();
        // A null or empty permission list skips the check; only when at least one listed
        // permission is missing is finish posted to run later, with 30 passed as the delay,
        // instead of leaving from inside onResume.
        if ((permissions != null) && (permissions.length != 0) &&
                !PermissionUtils.hasPermissions(getActivity(), permissions)) {
            // leave the pane when the required permissions are missing
            TaskRunner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, 30);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        new LicenseManager(getActivity()).addListener(this);
        // Called right away so the label shows the current license even if it changed while the
        // pane was stopped.
        onLicenseChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the registration made in onStart.
        new LicenseManager(getActivity()).removeListener(this);
    }

    @Override
    public void onLicenseChanged() {
        updatePremium();
    }

    protected void updatePremium() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and the update is then dropped; the
        // next onStart calls onLicenseChanged again.
        if (activity != null) {
            activity.runOnUiThread(mHandlePremiumChanged);
        }
    }

    /**
     * One runnable is shared by every updatePremium call, so repeated license changes post the
     * same object.
     */
    private final Runnable mHandlePremiumChanged = new Runnable() {

        @Override
        public void run() {
            onPremiumChanged();
        }
    };

    protected void onPremiumChanged() {
        // The runnable may run after the fragment is detached or its view destroyed, so both are
        // checked before any lookup.
        if (isAdded() && (getView() != null)) {
            View premium = getView().findViewById(R.id.premium_label);
            if (premium != null) {
                // show or hide premium icon
                if (ConfigManager.getInstance(getActivity()).hasFreemiumFeature(1)) {
                    LicenseManager license = new LicenseManager(getActivity());

                    if ((license.getLicenseType() == 3) ||
                            (license.getLicenseType() == 4)
                            || !isFeaturePremium())
                        premium.setVisibility(View.GONE);
                    else
                        premium.setVisibility(View.VISIBLE);
                } else {
                    premium.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void finish() {
        if (isAdded()) {
            // Leaves through the activity's back handling; nothing happens once the fragment is no
            // longer added.
            getActivity().onBackPressed();
        }
    }

    // Permission checks for the features of this pane.
    protected String[] getPermissions2Check() {
        // On any exception the error is logged and the catch path returns an empty array.
        try {
            return PermissionUtils.getRequiredPermissions(getActivity(),
                    getFeatures());
        } catch (Exception e) {
            Logger.debug(TAG, "exception happened!", e);
        }
        return new String[]{};
    }

    protected boolean needDrawOverApps() {
        try {
            // An exception is logged and the answer becomes false.
            return PermissionUtils.needDrawOverApps(getActivity(), getFeatures());
        } catch (Exception e) {
            Logger.debug(TAG, "exception happened!", e);
        }
        return false;
    }

    protected boolean needWriteSystemSettings() {
        try {
            return PermissionUtils.needWriteSystemSettings(getActivity(), getFeatures());
        } catch (Exception e) {
            Logger.debug(TAG, "exception happened!", e);
        }
        return false;
    }

    protected boolean needUsageAccess() {
        try {
            return PermissionUtils.needUsageAccess(getActivity(), getFeatures());
        } catch (Exception e) {
            Logger.debug(TAG, "exception happened!", e);
        }
        return false;
    }

    /**
     * No features by default; subclasses override this to name the features whose permissions the
     * helpers above look up.
     */
    protected String[] getFeatures() {
        return new String[]{};
    }
}
