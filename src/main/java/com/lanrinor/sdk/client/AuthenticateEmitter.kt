/*
 * Emits the response body of one authenticate call made to the service's base URL with "auth"
 * appended.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.api.ApiService
import com.lanrinor.sdk.model.PolarJsonToken
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody

internal suspend fun FlowCollector<ResponseBody?>.emitAuthentication(
    apiService: ApiService,
    jsonToken: PolarJsonToken
) {
    emit(apiService.polarbearApi.authenticate(apiService.url + "auth", jsonToken))
}
