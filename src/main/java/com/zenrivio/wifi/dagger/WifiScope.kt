package com.zenrivio.wifi.dagger

import javax.inject.Scope

/**
 * Scope of the Wi-Fi subcomponent: a binding scoped here lives as long as one WifiComponent.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class WifiScope
