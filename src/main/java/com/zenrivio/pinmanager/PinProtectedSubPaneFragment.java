/*
 * Puts a PIN check in front of a sub-pane. On each resume it compares the launcher's session start
 * time with the time of the last accepted PIN, and if the PIN is not newer it starts phone
 * activation, PIN creation or PIN entry. The challenge result comes back through onActivityResult,
 * which either records a fresh timestamp or marks the pane to be finished. askingPin and the
 * timestamp are kept in the saved instance state, so recreation neither loses an accepted PIN nor
 * launches a second challenge.
 */
package com.zenrivio.pinmanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

public class PinProtectedSubPaneFragment extends SubPaneFragment {

    /**
     * True while a challenge activity is outstanding, so the resume that follows its return does
     * not start another one.
     */
    private boolean askingPin = false;
    /**
     * elapsedRealtime of the last accepted PIN; 0 until one is accepted, so the first resume
     * always asks when the session start time is 0 or more.
     */
    private long pinTimestamp = 0;
    /**
     * Set when a challenge comes back rejected; it is not saved in the bundle.
     */
    private boolean finishRequested = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null on first creation, which leaves the defaults false and 0 and forces a challenge.
        if (savedInstanceState != null) {
            askingPin = savedInstanceState.getBoolean("mfe.pin_sp.askingPin");
            pinTimestamp = savedInstanceState.getLong("mfe.pin_sp.pinTS");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mfe.pin_sp.askingPin", askingPin);
        outState.putLong("mfe.pin_sp.pinTS", pinTimestamp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles a rejection that arrived while the fragment was not resumed.
        if (finishRequested) {
            finishLater();
        } else if (!askingPin) {
            ActivityStackLauncher launcher = new ActivityStackLauncher(getActivity());
            // Example: a session started at 5000 with a PIN accepted at 4000 gives 5000 >= 4000,
            // so the PIN is asked again; after acceptance at 6000, later resumes skip the check
            // until a newer session starts.
            if (launcher.getSessionStartTime() >= pinTimestamp) {
                askingPin = true;
                launchPinChallenge();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5: create PIN request, 11: ask PIN request
        if (5 == requestCode ||
            11 == requestCode) {
            // Cleared for every result of the two requests, whatever the outcome, so a later
            // resume may ask again.
            askingPin = false;
            // 3 and 999 are the result codes of an accepted PIN
            if (3 == resultCode ||
                999 == resultCode) {
                // elapsedRealtime counts from boot and is unaffected by wall-clock changes.
                pinTimestamp = SystemClock.elapsedRealtime();
            } else {
                finishRequested = true;
                // If the fragment is not resumed, onResume finishes it later through
                // finishRequested.
                if (isResumed()) {
                    finish();
                }
            }
        }
    }

    private void launchPinChallenge() {
        FragmentActivity activity = getActivity();
        // Activation comes first: the activation screen is started without a request code and the
        // pane finishes, so onActivityResult never sees it and askingPin stays true.
        if (ConfigManager.getInstance(activity).isActivationEnforced()
            && !SettingsStore.getInstance(activity).isPhoneActivated()) {
            startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntentObj(activity));
            finishLater();
        } else if (TextUtils.isEmpty(SettingsStore.getInstance(activity).getPinValue())) {
            startActivityForResult(QuaveVexIntents.SHOW_CREATE_PIN.getIntentObj(activity),
                5);
        } else {
            startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(activity),
                11);
        }

    }

    private void finishLater() {
        // Finishing is posted to TaskRunner instead of being run inline, and any exception it
        // throws is only logged.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception e) {
                    Logger.warn("PinProtectedSubPaneFragment", "onResume()", e);
                }
            }
        });
    }

}
