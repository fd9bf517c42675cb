/*
 * Parcelable country to connect to, with its regions; the secondary constructor copies a
 * CountryInternal's name, iso, id, code and regions.
 */
package com.lanrinor.sdk.model

import kotlinx.android.parcel.Parcelize

@Parcelize
class Country(
    override var connectableName: String,
    override var connectableIso: String,
    override var connectableId: Int,
    var countryCode: Int,
    var listOfRegions: List<Region> = listOf()
) : Connectable(connectableName, connectableIso, connectableId) {

    constructor(country: CountryInternal) :
        this(country.name, country.iso, country.id, country.code, country.listOfRegions)
}
