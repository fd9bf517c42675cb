/*
 * Gives each country a fresh list of its regions, changing the passed countries in place and
 * returning that same list.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.model.Country
import com.lanrinor.sdk.model.Region

@Suppress("FunctionName")
internal fun CountriesWithRegions(countries: List<Country>, regions: List<Region>): List<Country> {
    countries.forEach { country ->
        val listOfRegions = arrayListOf<Region>()
        regions.forEach { region ->
            if (region.connectableIso == country.connectableIso && region.connectableId != country.countryCode) {
                listOfRegions.add(region)
            }
        }
        country.listOfRegions = listOfRegions
    }
    return countries
}
