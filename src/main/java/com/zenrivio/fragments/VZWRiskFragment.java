/*
 * Keeps the risk banner in step with the threat list. Threat events and resume each trigger a
 * refresh posted through TaskRunner, which records in SettingsStore whether threats exist and then
 * shows or hides the banner. The ThreatManager listener is registered once the view exists and
 * removed in onDestroy. Showing the banner first hides the other visible fragments in the same
 * manager.
 */
package com.zenrivio.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.riskrating.RiskLevelFragment;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.utils.SurveyHelper;
import com.quavevex.suite.R;
import com.quavevex.suite.scan.ScanHelper;

import java.util.Iterator;
import java.util.List;

public class VZWRiskFragment extends RiskLevelFragment implements
        ThreatManager.ThreatEventListener {

    /**
     * Null when the SDK has no "sdk:ThreatMgr" service; each use checks for null, so the banner is
     * then refreshed only on resume.
     */
    private ThreatManager threatManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        threatManager = (ThreatManager) SdkManager.getInstance(getActivity())
                .getService("sdk:ThreatMgr");
        if (threatManager != null) {
            threatManager.registerThreatListener(this);
        }
    }

    @Override
    public void onThreatAdded(Threat threat) {
        refreshRisk();
    }

    @Override
    public void onThreatRemoved(Threat threat) {
        refreshRisk();
    }

    /**
     * Picks one of three outcomes. If ScanHelper says to hide risk, the threat flag is cleared and
     * the banner hidden. Otherwise a count of, say, 3 sets the flag and calls updateVisibility,
     * while a count of 0 clears it and leaves the choice to the banner setting in
     * updateRiskScreen.
     */
    private void refreshRisk() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (ScanHelper.shouldHideRisk(getActivity())) {
                    SettingsStore.getInstance(getActivity()).setHasThreats(false);
                    hideBanner();
                } else {
                    if (getThreatCount() > 0) {
                        SettingsStore.getInstance(getActivity()).setHasThreats(true);
                        updateVisibility();
                    } else {
                        SettingsStore.getInstance(getActivity()).setHasThreats(false);
                        updateRiskScreen();
                    }
                }
            }
        });
    }

    /**
     * Each hide is committed as its own transaction; null fragments, hidden ones and the one with
     * id network_down are skipped.
     */
    private void hideOtherFragments() {
        Fragment fragment = null;

        List<Fragment> fragList = getFragmentManager().getFragments();
        for (Iterator<Fragment> iterator = fragList.iterator(); iterator
                .hasNext(); ) {
            fragment = iterator.next();
            if (fragment != null
                    && fragment.getId() != R.id.network_down
                    && !(fragment.isHidden()))
                getFragmentManager().beginTransaction().hide(fragment).commit();
        }
    }

    private int getThreatCount() {
        return new SurveyHelper(getActivity()).getThreatCount();
    }

    /**
     * Reached only with no threats: the banner still shows if the risk-banner setting is on.
     */
    private void updateRiskScreen() {
        if (SettingsStore.getInstance(getActivity()).isRiskBannerEnabled()) {
            updateVisibility();
        } else {
            hideBanner();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRisk();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (threatManager != null) {
            threatManager.unregisterThreatListener(this);
        }
    }

    @Override
    public void updateVisibility() {
        FragmentActivity mContext = getActivity();
        boolean isHiddenFlagSet = SettingsStore.getInstance(mContext).isRiskBannerHidden();
        if (mContext != null) {
            if (isHiddenFlagSet) {
                setHidden(true);
            } else {
                hideOtherFragments();
                if (NetworkUtils.isConnected(getActivity())) {
                    setHidden(false);
                }
            }
        }

    }

    @Override
    public void onThreatChanged(Threat oldThreat, Threat newThreat) {
    }

    @Override
    public List<String> getMonitoredTypes() {
        return null;
    }

}
