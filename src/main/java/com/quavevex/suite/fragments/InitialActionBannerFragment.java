/*
 * Shows an "initial scan" info banner whose title depends on whether the virus-scan and
 * app-privacy managers are enabled. The banner is non-closeable and listens for licence changes
 * between onStart and onStop. On resume it hides itself if the "mms:KEY_SHOWN_BEFORE" preference
 * is set, and otherwise runs onLicenseChanged. That method refreshes the title, sets the
 * preference when either feature is enabled and licensed, and hides the banner on every path, with
 * an extra delayed hide in the licensed case.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mms.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.VsmManager;

public class InitialActionBannerFragment extends BannerFragment implements LicenseListener {
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrTitle = context.getText(R.string.initial_scan);
        closeable = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setRiskLevel(RiskLevel.Info);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        new LicenseManager(getActivity()).addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        new LicenseManager(getActivity()).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final SharedPreferences prefs
                    = PreferenceManager.getDefaultSharedPreferences(activity);
            final boolean initialScan =
                    prefs.getBoolean("mms:KEY_SHOWN_BEFORE", false);
            if (initialScan) {
                setHidden(true);
            } else {
                onLicenseChanged();
            }
        }
    }

    public void updateTitle(final boolean vsm, final boolean ap) {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Both enabled gives the combined title, one of them gives that feature's title, and
        // neither leaves the previous title in place.
        if (vsm && ap) {
            mAttrTitle = activity.getText(R.string.initial_scan);
        } else if (vsm) {
            mAttrTitle = activity.getText(R.string.initial_scan_vsm);
        } else if (ap) {
            mAttrTitle = activity.getText(R.string.initial_scan_ap);
        }

        setTitle(mAttrTitle);
    }

    @Override
    public void onLicenseChanged() {
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            final boolean vsm = VsmManager.getInstance(activity).isEnabled();
            final AppPrivacyManager apm = AppPrivacyManager.getInstance(activity);
            final boolean ap = apm.isEnabled();
            updateTitle(vsm, ap);

            final SharedPreferences prefs
                    = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean initialScan =
                    prefs.getBoolean("mms:KEY_SHOWN_BEFORE", false);
            // The preference is set only once, when it was unset, either manager is enabled and
            // the licence includes "vsm" or "aa". commit() writes it synchronously, so the next
            // onResume sees it and hides the banner directly.
            if (!initialScan && (ap || vsm)) {
                FeatureConfig lm = new LicenseManager(activity);
                if (lm.isFeatureEnabled("vsm")
                        || lm.isFeatureEnabled("aa")) {
                    prefs.edit().putBoolean("mms:KEY_SHOWN_BEFORE", true).commit();
                    setHidden(true);
                    // Hides the banner a second time after 5 seconds, on top of the immediate
                    // hide.
                    TaskRunner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setHidden(true);
                        }
                    }, 5000L);
                    return;
                }
            }
        }
        setHidden(true);
    }

}
