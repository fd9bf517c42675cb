/*
 * Decides where the onboarding check goes once the wireless flow step runs, based on whether
 * registration is activated. When it is not activated, the next screen depends on the
 * onboarding-started flag. If onboarding has not started, it is the silent registration screen.
 * Otherwise it is the dashboard carrying the current activity's extras, after pending onboarding
 * state is cleared and, unless the license type is 2, the subscription is refreshed. Onboarding is
 * then marked shown and complete, that screen is started and the host activity finished. When
 * activated, a launch counter may be bumped and notifyFinished lets the task sequence go on.
 */
package com.zenrivio.fragments;

import android.content.Intent;

import com.zenrivio.debug.Tracer;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.subscription.SubscriptionUpdater;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizonoobe.OobeManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

public class OOBERegistrationCheckFragment extends VerizonTaskFragment {
    private static final String TAG = "OOBERegistrationCheckFragment";

    @Override
    public void onWirelessFlow() {
        // The activation flag from RegistrationStorage alone picks between leaving the flow for
        // another screen and finishing this step in place.
        boolean isActivated = RegistrationStorage.getInstance(getActivity()).isActivated();
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.debug(TAG, "isActivated = " + isActivated);
        }

        if (!isActivated) {
            boolean isOOBEStarted = VerizonSettings.getInstance(getActivity()).isOobeStarted();
            if (Tracer.isLoggable(TAG, 3)) {
                Tracer.debug(TAG, "isOOBEStarted = " + isOOBEStarted);
            }

            Intent intent = null;
            if (!isOOBEStarted)  {
                intent = QuaveVexIntents.OOBE_SILENTREGISTRATION_SCREEN.getIntentObj(getActivity());
                // This extra tells the silent registration screen to fall back to the dashboard
                // action if registration fails.
                intent.putExtra("failure_intent", "mcafee.vzwmms.intent.action.dashboard");
            }
            else {
                // Pending onboarding state is cleared only when hasPendingState reports some,
                // before the user is sent to the dashboard.
                cleanUpOobe();
                intent = IntentFactory.createIntent(getActivity().getApplicationContext(),
                        "mcafee.vzwmms.intent.action.dashboard");
                // A message's screen (TRIGGER and SCREEN) goes on to the dashboard, which opens it.
                intent.putExtras(getActivity().getIntent());

                // The subscription refresh is skipped only for license type 2; every other value,
                // including those from the safe getter's fallback, triggers an update.
                if (ConfigManager.getInstance(getActivity()).getLicenseTypeSafe() != 2) {
                    SubscriptionUpdater.getInstance(getActivity()).update();
                }
            }

            // The onboarding steps before this one (EULA, permission) are done: the screens that
            // require onboarding no longer send the user back to the splash this step finishes.
            SettingsStore.getInstance(getActivity()).setOnboardingShown(true);
            SettingsStore.getInstance(getActivity()).setOnboardingComplete(true);
            // setFlags replaces any flags the intent already carried, whether they came from the
            // intents table or IntentFactory, with just these two.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
            );
            startActivity(intent);
            // The host activity ends here and notifyFinished is not called on this branch, so the
            // task sequence stops with the new screen.
            getActivity().finish();
        }
        else {
            updateUpsellBannerCount();
            notifyFinished();
        }
    }

    private void cleanUpOobe() {
        if (OobeManager.getInstance(getActivity()).hasPendingState()) {
            OobeManager.getInstance(getActivity()).clearPendingState();
        }

    }

    /**
     * Increments the stored launch count by one only when the license type from LicenseManager is
     * 2 and the renewal banner was closed; for example, a count of 3 becomes 4. In any other case
     * the count is left as it is.
     */
    private void updateUpsellBannerCount() {
        Tracer.debug(TAG, "updateUpsellFLowClosedBannerCount");

        LicenseManager licenseManager = new LicenseManager(getActivity());
        int licenseType = licenseManager.getLicenseType();
        Tracer.debug(TAG, "licenseType : "+licenseType);

        if(licenseType == 2) {
            boolean isUpSellBannerClosed = ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED);
            Tracer.debug(TAG, "isUpSellBannerClosed : "+isUpSellBannerClosed);

            if(isUpSellBannerClosed) {
                RegistrationStorage storage = RegistrationStorage.getInstance(getActivity());
                int launchMMSCount = storage.getLaunchMmsCount();
                Tracer.debug(TAG, "launchMMSCount : "+launchMMSCount);
                launchMMSCount++;
                storage.setLaunchMmsCount(launchMMSCount);
            }
        }
    }
}
