package com.zenrivio.vpn.data

import com.lanrinor.sdk.model.AccountStatus

/**
 * The account status of a profile is the VPN service's account status (the same "account_status"
 * values).
 */
typealias ProfileStatus = AccountStatus
