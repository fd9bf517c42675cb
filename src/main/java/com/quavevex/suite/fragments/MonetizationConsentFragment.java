/*
 * Asks for data-sharing consent from the main screen. On creation it subscribes to the shared
 * event bus and posts PRIVACY_UI unless the coach-mark flag is true and no consent is needed. The
 * observer answers the first PRIVACY_UI by showing the dialog and then unsubscribing. While the
 * fragment is started, license changes, added or removed threats, and "datam.cfg" changes re-run
 * the same dialog step. That step launches the consent activity for a result, or posts
 * DEVICE_DISCOVERY when data reporting is off or the launch throws. A cancelled result finishes
 * the host when it is a MainActivity.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.MainActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.datareport.DataReport;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.mmsevent.Event;
import com.ixsarix.mmsevent.MmsEventHub;

import java.util.List;

public class MonetizationConsentFragment extends BaseFragment implements ConfigFile.Listener, LicenseListener, ThreatManager.ThreatEventListener {

	/**
	 * Request codes are built from this base, so CONSENT_RESCAN is 1000 + 2 = 1002, the value
	 * onActivityResult matches against.
	 */
	private final int CONSENT_BASE = 1000;
	private final int CONSENT_RESCAN = CONSENT_BASE + 2;

	/**
	 * The observer is held in a field so the same instance can be removed both after its first
	 * PRIVACY_UI and in onDestroy; every other event is ignored.
	 */
	private final Observer<Event> eventObserver = new Observer<Event>() {
        @Override
        public void onChanged(Event event) {
            handleEvent(event);
        }

        public void handleEvent(Event event) {
            if (event == Event.PRIVACY_UI) {
                showConsentDialog();
                // After this, later PRIVACY_UI posts no longer open the dialog through this
                // fragment, but storage, license and threat callbacks still can.
                MmsEventHub.getInstance().getEventBus().removeObserver(eventObserver);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The observer is registered before the post below, so it is already listening when this
        // fragment's own PRIVACY_UI goes out.
        MmsEventHub.getInstance().getEventBus().addObserver(eventObserver);
        boolean didWeJustMarchPast = ConfigManager.getInstance(getActivity()).isCoachMarkOnHomeScreen();
        // Nothing is posted only when the coach-mark flag is true and consent is not needed; any
        // other combination posts the event.
        if ( !didWeJustMarchPast || SettingsStore.getInstance(getActivity()).needsPrivacyConsent()) {
            MmsEventHub.getInstance().getEventBus().post(Event.PRIVACY_UI);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("MonetizationConsentFragment", "onResume");
    }

    @Override
    public void onDestroy() {
        // This also removes the observer when PRIVACY_UI never arrived, so it does not stay on the
        // bus after the fragment is gone.
        MmsEventHub.getInstance().getEventBus().removeObserver(eventObserver);
        super.onDestroy();
    }

    private void showConsentDialog() {
        // The work is deferred through TaskRunner, and getContext() is read when the runnable
        // runs, not when it is posted.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (DataReport.isEnabled(getContext())) {
                    try {
                        Intent intent = IntentFactory.create(getContext(), "mcafee.intent.action.consent_dialog");
                        intent.putExtra("trigger_name", "main_screen");

                        // SINGLE_TOP with CLEAR_TOP reuses a consent activity already in the task,
                        // clearing anything above it, instead of stacking another copy on repeated
                        // triggers.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivityForResult(intent, CONSENT_RESCAN);
                    } catch (Exception e) {
                        // A failure to build or start the intent falls back to the same
                        // DEVICE_DISCOVERY event as the reporting-disabled branch.
                        MmsEventHub.getInstance().getEventBus().post(Event.DEVICE_DISCOVERY);
                    }
                } else {
                    MmsEventHub.getInstance().getEventBus().post(Event.DEVICE_DISCOVERY);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Logger.isLoggable("MonetizationConsentFragment", Log.DEBUG)) {
            Logger.debug("MonetizationConsentFragment", "onCustomActivityResult, requestCode = " + requestCode);
        }

        // Only CONSENT_RESCAN is handled, and for it only RESULT_CANCELED acts; other codes and
        // results do nothing beyond the super call.
        switch(requestCode) {
            case CONSENT_RESCAN:
                // A cancelled consent dialog closes the main screen.
                if (resultCode == Activity.RESULT_CANCELED) {
                    FragmentActivity activity = getActivity();
                    // The instanceof check limits closing to the main screen, so inside any other
                    // host a cancelled dialog leaves it open.
                    if (activity != null && activity instanceof MainActivity) {
                        activity.finish();
                    }
                }

                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners live only between onStart and onStop, so changes arriving while the fragment
        // is stopped never trigger the dialog.
        registerListeners();
    }

    @Override
    public void onStop() {
        unregisterListeners();
        super.onStop();
    }

    /**
     * Each call builds fresh LicenseManager and ConfigStorage objects and looks up the threat
     * service by name; unregisterListeners repeats the same lookups to remove this fragment, so
     * the two must stay in step.
     */
    private void registerListeners() {
        LicenseManager licenseManager = new LicenseManager(getContext());
        licenseManager.addListener(this);

        ThreatManager threatManager = (ThreatManager) SdkManager.getInstance(getContext()).getService("sdk:ThreatMgr");
        if (threatManager != null) {
            threatManager.addListener(this);
        }

        // The cast requires the "datam.cfg" storage to be a ConfigFile; any other type throws
        // ClassCastException here, during onStart.
        ConfigFile rdc = (ConfigFile) (new ConfigStorage(getContext()).getStorage("datam.cfg"));
        rdc.addListener(this);
    }

    private void unregisterListeners() {
        LicenseManager licenseManager = new LicenseManager(getContext());
        licenseManager.removeListener(this);

        ThreatManager threatManager = (ThreatManager) SdkManager.getInstance(getContext()).getService("sdk:ThreatMgr");
        if (threatManager != null) {
            threatManager.removeListener(this);
        }

        ConfigFile rdc = (ConfigFile) (new ConfigStorage(getContext()).getStorage("datam.cfg"));
        rdc.removeListener(this);
    }

    @Override
    public void onStorageChanged(ConfigFile cfg, String property) {
        // Only these three properties re-trigger the dialog, and putting the constant first keeps
        // a null property from throwing.
        if("monetization_acc_status".equals(property)
                || "feature_switch".equals(property)
                || "consent_mainscreen".equals(property)) {
            showConsentDialog();
        }
    }

    @Override
    public List<String> getWatchedKeys() {
        return null;
    }

    @Override
    public void onLicenseChanged() {
        showConsentDialog();
    }

    @Override
    public void onThreatAdded(final Threat threat) {
        showConsentDialog();
    }

    @Override
    public void onThreatRemoved(final Threat threat) {
        showConsentDialog();
    }

    /**
     * Changed threats are left alone; only additions and removals re-run the dialog step.
     */
    @Override
    public void onThreatChanged(final Threat oldThreat, final Threat newThreat) {
    }
}
