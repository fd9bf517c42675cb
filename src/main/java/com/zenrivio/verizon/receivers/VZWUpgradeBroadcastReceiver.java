/*
 * Handles the app's own package replacement by moving all work onto BackgroundExecutor, so the
 * broadcast thread does no storage access. That work runs the shared upgrade hook and relaunches
 * the app when registration storage asks for it. It then sets the upgrade flags in
 * VerizonSettings, StateStorage and VpnStorage, and notifies the upgrade listeners. A legacy EULA
 * acceptance is carried over only while the current EULA is still unaccepted.
 */
package com.zenrivio.verizon.receivers;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.broadcast.OnUpgradeBroadcastReceiver;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.utils.AppUtils;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.upgrade.UpgradeListenerRegistry;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;
import com.zenrivio.wsstorage.StateStorage;
import com.ixsarix.managers.PriceStateListener;

/*
 * Resets the stored app state after the app package has been replaced.
 */
public class VZWUpgradeBroadcastReceiver extends OnUpgradeBroadcastReceiver
{

    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        // The base receiver's handling runs first, before any of this class's checks.
        super.onReceive(context, intent);
        if (Logger.isLoggable("OnUpgradeBroadcast", 3))
        {
            Logger.debug("OnUpgradeBroadcast", "VZWUpgradeBroadcastReceiver onReceive() called with: context = [" + context + "], intent = [" + intent + "]" + " hasLegacyEULAAccepted::" + hasLegacyEulaAccepted(context));
        }

        // Null checks guard against a missing intent or action. Any action other than
        // MY_PACKAGE_REPLACED is only logged.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
        {

            // onReceive returns before this task finishes, so the writes below complete on the
            // executor thread some time later.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                	AppUtils.onAppUpgraded(context);
                	
                    final RegistrationStorage registrationStorage = RegistrationStorage.getInstance(context);
                    // needsRelaunch is read from RegistrationStorage, but the flag is cleared
                    // through VerizonSettings. The relaunch passes no price listener.
                    if(registrationStorage.needsRelaunch())
                	{
                    	LaunchIntents.launch(context, (PriceStateListener) null);
                		VerizonSettings.getInstance(context).setLaunchRequired(false);
                	}
                	
                	RegistrationStorage.getInstance(context).setPendingUpgradeAction(false);
                	VerizonSettings.getInstance(context).setSkippedReason("AppUpgrade");
                    VerizonSettings.getInstance(context).setUpgradeHandled(false);
                    // The detected flag is set before listeners are notified, so a listener that
                    // reads VerizonSettings sees it as true.
                    VerizonSettings.getInstance(context).setUpgradeDetected(true);
                    UpgradeListenerRegistry.getInstance(context).onUpgradeDetected();
                    StateStorage.getInstance(context).setEulaPendingToUpgrade(false);
                    VpnStorage.getInstance(context).setAppUpgraded(true);

                    // Both conditions must hold: the current EULA is not accepted, and the legacy
                    // one was.
                    if (isEulaPending(context) && hasLegacyEulaAccepted(context)) {
                        StateStorage.getInstance(context).setLegacyEulaAccepted(true);
                    }
                }
            });
        }

    }

    /**
     * True while the current EULA has not been accepted.
     */
    private boolean isEulaPending(final Context context) {
        return !StateStorage.getInstance(context).isEulaAccepted();
    }

    private boolean hasLegacyEulaAccepted(final Context context) {
        return RegistrationStorage.getInstance(context).hasLegacyEulaAccepted();
    }
}
