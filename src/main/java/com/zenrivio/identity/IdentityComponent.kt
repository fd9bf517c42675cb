/*
 * Derives a DWM entitlement flag from the premium-user setting and the EIDTP config switch, then
 * sends it to analytics as user attributes. initialize registers the component for license and
 * network callbacks and computes the flag once. reset, license changes and network availability
 * all rerun the same computation, so the attributes are sent again each time.
 */
package com.zenrivio.identity

import android.content.Context
import android.util.Log
import com.elmetor.analytics.api.Track
import com.zenrivio.android.component.ComponentLifecycle
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.network.NetworkChecker
import com.zenrivio.android.network.NetworkManager
import com.zenrivio.license.LicenseListener
import com.zenrivio.license.LicenseManager
import com.zenrivio.wsstorage.MSSComponentConfig
import com.zenrivio.wsstorage.SettingsStore

class IdentityComponent constructor(context: Context) : ComponentLifecycle, NetworkManager.NetworkObserver, LicenseListener {

    private val appContext: Context = context.applicationContext
    private val logTag: String = IdentityComponent::class.java.simpleName
    /**
     * 1 when entitled, 0 otherwise; only onLicenseChanged writes it, and each call overwrites it.
     */
    private var dwmStatus = 0

    override fun getName(): String {
        return "identity_component"
    }

    override fun reset() {
        onLicenseChanged()
    }

    override fun initialize() {
        // The listeners are registered before the first computation, so later license or network
        // events rerun it.
        LicenseManager(appContext).addListener(this)
        NetworkChecker(appContext).register(NetworkManager.Constraint.Any, this)
        onLicenseChanged()
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.d(logTag, "IdentityComponent initialization started")
        }
    }

    override fun onLicenseChanged() {
        val isPremiumUser = SettingsStore.getInstance(appContext).isPremiumUser()

        // Both checks must pass; for example, a premium user with EIDTP disabled gets 0.
        if (MSSComponentConfig.EIDTP.isEnabled(appContext) && isPremiumUser){
          //Premium user with identity protection enabled: DWM is entitled
            dwmStatus = 1
            // Both attributes carry the same value: "1" here and "0" in the else branch.
            Track.userAttribute().add("product_dwm_entitled", dwmStatus.toString())
                .add("product_idprotection_status", dwmStatus.toString())
                .finish()
            if(Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "User is a premium user has IDTP, start DWM enabled")
            }
        }else {
            //Not premium no Dwm
            dwmStatus = 0
            Track.userAttribute().add("product_dwm_entitled", dwmStatus.toString())
                .add("product_idprotection_status", dwmStatus.toString())
                .finish()
            if(Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "User is not premium user, DWM is disabled")
            }
        }
    }

    override fun onNetworkAvailable() {
        if (Logger.isLoggable(logTag, Log.DEBUG)){
            Logger.d(logTag, "IdentityComponent network available or changed")
        }
        // Reads the settings again instead of reusing dwmStatus.
        onLicenseChanged()
    }

    fun onShutdown() {}

    override fun onLowMemory() {}
}
