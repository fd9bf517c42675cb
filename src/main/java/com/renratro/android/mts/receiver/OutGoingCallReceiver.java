/*
 * Intercepts outgoing calls when the feature check passes. The dialed number is compared exactly
 * with each entry of the newline-separated "mts-support-number-list" setting. On a match, and
 * while "screenlaunched" is false, the call is cancelled and SettingSnapshotDialog opens with the
 * number. Broadcasts without the outgoing-call action reset "screenlaunched" once the phone state
 * reports idle.
 */
package com.renratro.android.mts.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.renratro.android.app.settings.SettingsKeys;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.mts.activity.SettingSnapshotDialog;
import com.renratro.android.util.locator.ServiceLocator;

public class OutGoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FeatureChecker featureChecker = new FeatureChecker(context);
        if (!featureChecker.isEnabled()) {
            return;
        }

        boolean matched = false;
        SettingsKeys appSettings = SettingsKeys.getInstance(context);

        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        if (intent != null && Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            boolean screenlaunched = appSettings.getBoolean(
                    "screenlaunched", false);
            String[] numbers = (appSettings.getString(
                    "mts-support-number-list", "")).split("\n");

            if (null != numbers) {
                for (String number : numbers) {
                    if ((phoneNumber != null) && (number != null)) {
                        if (phoneNumber.equals(number)) {
                            matched = true;
                            break;
                        }
                    }
                }
            }

            if (matched && !screenlaunched) {
                // Clearing the result data of the ordered outgoing-call broadcast cancels the
                // call, so the dialog takes its place.
                setResultData(null);
                Intent launch = new Intent(context,
                        ServiceLocator.getInstance().resolve(SettingSnapshotDialog.class));
                // Required because the activity is started from a receiver context, not from an
                // activity.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launch.putExtra("INTENT_CALLING_NUMBER", phoneNumber);
                context.startActivity(launch);
            }
        } else if (intent != null) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Resetting the flag on idle lets the dialog open again on the next call to a support
            // number.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                appSettings.setBoolean("screenlaunched",
                        false);
            }
        }
    }
}
