/*
 * Dagger subcomponent in WifiScope that performs field injection into the two Wi-Fi actions and
 * the service handler.
 */
package com.zenrivio.wifi.dagger

import com.zenrivio.wifi.ActionInitWifi
import com.zenrivio.wifi.ActionStopWifi
import com.zenrivio.wifi.WifiServiceHandler
import dagger.Subcomponent

@WifiScope
@Subcomponent
interface WifiComponent {
    fun inject(actionInitWifi: ActionInitWifi)
    fun inject(actionInitWifi: ActionStopWifi)
    fun inject(wifiServiceHandler: WifiServiceHandler)
}
