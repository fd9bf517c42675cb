/*
 * Declares a Dagger subcomponent that fills the injected members of VPN action, profile and
 * data-usage objects. Dagger generates the implementation, and each inject overload takes an
 * instance that is already built and sets its @Inject fields from this component's bindings and
 * those of its parent. Being a subcomponent, it can only be obtained through a parent component,
 * and it must exist before any of these objects is used. Objects injected through the same
 * instance share every @VpnScope binding.
 */
package com.zenrivio.vpn.dagger

import com.zenrivio.vpn.action.ActionAppUpgradeVPN
import com.zenrivio.vpn.action.ActionBandwidthScheduler
import com.zenrivio.vpn.action.ActionCellularNetworkChange
import com.zenrivio.vpn.action.ActionFetchApplicationsList
import com.zenrivio.vpn.action.ActionInitializeVPN
import com.zenrivio.vpn.action.ActionRestartVPN
import com.zenrivio.vpn.action.ActionUninitializeVPN
import com.zenrivio.vpn.action.ActionUnregisterVPN
import com.zenrivio.vpn.action.ApplyVpnRulesOnWifiConnected
import com.zenrivio.vpn.action.OpenWifiDetectedVpnAction
import com.zenrivio.vpn.action.OpenWifiNotificationCAAction
import com.zenrivio.vpn.action.SafeWifiDetectedVpnAction
import com.zenrivio.vpn.action.SafeWifiNotificationCAAction
import com.zenrivio.vpn.action.UnsafeWifiDetectedVpnAction
import com.zenrivio.vpn.action.UpdateFilterPodAction
import com.zenrivio.vpn.action.VPNBandwidthExpireAction
import com.zenrivio.vpn.action.VPNBandwidthResetAction
import com.zenrivio.vpn.action.VPNPermissionRevokedAction
import com.zenrivio.vpn.action.VpnDataUsage
import com.zenrivio.vpn.action.VpnUserProfile
import com.zenrivio.vpn.action.WifiDisconnectAction
import com.zenrivio.vpn.scheduler.action.ActionOnBandwidthResetScheduledTaskTriggered
import dagger.Subcomponent

/**
 * Scoped bindings are created once for each component instance, so two separate components give
 * two separate copies.
 */
@VpnScope
@Subcomponent
interface VpnComponent {
    fun inject(applyVpnRulesOnWifiConnected: ApplyVpnRulesOnWifiConnected)

    fun inject(safeWifiNotificationCAAction: SafeWifiNotificationCAAction)
    fun inject(openWifiNotificationCAAction: OpenWifiNotificationCAAction)
    fun inject(openWifiDetectedVpnAction: OpenWifiDetectedVpnAction)
    /**
     * Dagger picks the overload by parameter type alone, so the name of this parameter has no
     * effect.
     */
    fun inject(openWifiDetectedVpnAction: SafeWifiDetectedVpnAction)
    fun inject(unsafeWifiDetectedVpnAction: UnsafeWifiDetectedVpnAction)
    fun inject(wifiDisconnectAction: WifiDisconnectAction)

    fun inject(actionInitializeVPN: ActionInitializeVPN)
    fun inject(actionInitializeVPN: ActionRestartVPN)
    fun inject(actionAppUpgradeVPN: ActionAppUpgradeVPN)
    fun inject(uninitializeVPN: ActionUninitializeVPN)
    fun inject(actionUnregisterVPN: ActionUnregisterVPN)

    fun inject(actionBandwidthScheduler: ActionBandwidthScheduler)
    fun inject(actionFetchApplicationsList: ActionFetchApplicationsList)

    fun inject(vpnUserProfile: VpnUserProfile)
    fun inject(vpnDataUsage: VpnDataUsage)

    fun inject(vpnBandwidthExpireAction: VPNBandwidthExpireAction)
    fun inject(vpnBandwidthResetAction: VPNBandwidthResetAction)
    fun inject(vpnPermissionRevokedAction: VPNPermissionRevokedAction)

    /**
     * Targets from the scheduler package are injected from the same graph as the action classes.
     */
    fun inject(actionOnBandwidthResetScheduledTaskTriggered: ActionOnBandwidthResetScheduledTaskTriggered)

    fun inject(actionCellularNetworkChange: ActionCellularNetworkChange)
    fun inject(updateFilterPodAction: UpdateFilterPodAction)

}
