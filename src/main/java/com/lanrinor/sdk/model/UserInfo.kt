/*
 * Holds a user's account data as Gson decodes it; private setters stop outside code changing the
 * fields, and equals and hashCode use the same five fields, so equal objects hash alike.
 */
package com.lanrinor.sdk.model

import com.google.gson.annotations.SerializedName

class UserInfo(@SerializedName("vpn_token") val vpnToken: String? = null) {

    @SerializedName("account_status")
    var accountStatus: AccountStatus? = null
        private set

    @SerializedName("id")
    var id: Int = 0
        private set

    @SerializedName("is_data_unlimited")
    var isDataUnlimited: Boolean = false
        private set

    @SerializedName("data_limit_bytes")
    var dataLimitBytes: Long = 0
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other == null || javaClass != other.javaClass) {
            return false
        }

        // The class check above already proved other is a UserInfo, so this cast and the later
        // non-null assertion cannot fail.
        val userInfo = other as UserInfo?

        return id == userInfo!!.id
                && isDataUnlimited == userInfo.isDataUnlimited
                && dataLimitBytes == userInfo.dataLimitBytes && vpnToken == userInfo.vpnToken
                && accountStatus == userInfo.accountStatus

    }

    override fun hashCode(): Int {
        // A null token adds 0, which matches equals treating two null tokens as equal.
        var result = vpnToken?.hashCode() ?: 0
        result = 31 * result + (accountStatus?.hashCode() ?: 0)
        result = 31 * result + id
        result = 31 * result + if (isDataUnlimited) 1 else 0
        result = 31 * result + dataLimitBytes.hashCode()
        return result
    }
}
