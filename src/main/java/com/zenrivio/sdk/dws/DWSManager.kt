package com.zenrivio.sdk.dws

import com.zenrivio.sdk.dws.ids.BreachDetailsService
import com.zenrivio.sdk.dws.otp.OTPService
import com.zenrivio.sdk.dws.vault.VaultService

/**
 * Entry point of the DWS SDK: hands out its services.
 */
interface DWSManager {
    fun getVaultService(): VaultService

    fun getOTPService(): OTPService

    fun getBreachDetailsService(): BreachDetailsService
}
