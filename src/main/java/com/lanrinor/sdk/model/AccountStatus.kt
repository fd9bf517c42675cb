/*
 * The two account states an AccountStatusError can carry.
 */
package com.lanrinor.sdk.model

enum class AccountStatus {
    NORMAL,
    SUSPENDED
}
