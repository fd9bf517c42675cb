/*
 * Every time the fragment resumes, it decides whether to prompt the user to enable device admin.
 * All of these must hold: an attached activity, the StateManager show flag, a config manager, SDK
 * 16 or above, a product that is free-unlimited or not free, admin not yet enabled, the EWS
 * component enabled, and a recorded "user_registered" event. When they do, it shows a long toast,
 * records that the prompt was shown and starts the device admin request. The inputs are logged at
 * debug level whenever a config manager exists.
 */
package com.quavevex.suite.fragments;

import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.events.EventTracker;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.DeviceHelper;
import com.ixsarix.utils.MessageDialogUtils;

/**
 * DAFragment meant to show the pop up to make DA is enable.
 */
public class DAFragment extends ActionFragment {

    @Override
    public void onResume() {
        Logger.d("DAFragment", "onResume");
        super.onResume();
        // Runs after super.onResume, so every return to the fragment re-evaluates the prompt.
        checkDeviceAdminPrompt();
    }

    /**
     * Checks whether the user is registered and whether device admin is enabled or not.
     * Incase device admin is disabled, it displays the toast asking user to make device admin enable.
     */
    private void checkDeviceAdminPrompt() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (StateManager.getInstance(activity).shouldShowDeviceAdmin()) {
                ConfigManager cm = ConfigManager.getInstance(activity);
                if (cm != null) {
                    boolean isFreeUnlimitedProduct = cm.getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
                    if (DeviceHelper.getSDKVersion(activity) >= 16) {
                        // Example: a free product without IS_FREE_UNLIMITED_PRODUCT is never
                        // prompted, while a free-unlimited or paid product goes on if admin is
                        // off.
                        if ((isFreeUnlimitedProduct || !cm.isFree())
                                && !DeviceAdminManager.getInstance(activity).isWSAdminEnabled()) {
                            if (MSSComponentConfig.EWS.isEnabled(activity)) {
                                if (EventTracker.hasEvent(activity, "user_registered")) {
                                    DialogUtils.showToast(activity, Constants.ToastID.ACENTER_DEVICE_ADMIN, Toast.LENGTH_LONG);

                                    // Resetting the flag after showing it once
                                    StateManager.getInstance(activity).setDeviceAdminPromptShown(true);
                                    // The shown flag is stored before the admin request starts.
                                    DeviceAdminManager.getInstance(activity).requestDeviceAdmin(activity);
                                }
                            }
                        }
                    }

                    // These logs run whether or not the prompt appeared. Each value is queried
                    // again, and shouldShowDeviceAdmin is read after any setDeviceAdminPromptShown
                    // call.
                    if (Logger.isLoggable("DAFragment", Log.DEBUG)) {
                        Logger.d("DAFragment", "isFreeUnlimitedProduct = " + isFreeUnlimitedProduct);
                        Logger.d("DAFragment", "DeviceIdUtils.getSDKVersion(context) = " + DeviceHelper.getSDKVersion(activity));
                        Logger.d("DAFragment", "cm.isFree() = " + cm.isFree());
                        Logger.d("DAFragment", "DeviceAdminManager.getInstance(context).isWSAdminEnabled() = " + DeviceAdminManager.getInstance(activity).isWSAdminEnabled());
                        Logger.d("DAFragment", "MSSComponentConfig.EWS.isEnabled(context) = " + MSSComponentConfig.EWS.isEnabled(activity));
                        Logger.d("DAFragment", "shouldShownDeviceAdmin = " + StateManager.getInstance(activity).shouldShowDeviceAdmin());
                    }
                }
            }
        }
    }
}
