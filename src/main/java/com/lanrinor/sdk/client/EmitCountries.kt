/*
 * Passes an already loaded region response into the flow unchanged, with no request.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.model.RegionResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<RegionResponse>.emitCountries(countries: RegionResponse) {
    emit(countries)
}
