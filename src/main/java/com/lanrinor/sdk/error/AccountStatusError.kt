package com.lanrinor.sdk.error

import com.lanrinor.sdk.client.ClientCall
import com.lanrinor.sdk.model.AccountStatus

/** The user's account is not in good standing. */
class AccountStatusError(val accountStatus: AccountStatus) : Exception("Account status: $accountStatus"), ApiError {
    override var duringClientCall: ClientCall? = null
}
