package com.zenrivio.sdk.dws.ids

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcel code is generated from these constructor properties.
 */
@Parcelize
data class AccountBreachesResponse (val responseHeader: BreachDetailsResponseHeader, val breachInfoList: List<BreachInfo>, val remediationInfoList: List<RemediationInfo>): Parcelable
