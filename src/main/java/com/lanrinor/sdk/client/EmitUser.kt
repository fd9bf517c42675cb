/*
 * Emits the user info fetched from the service's base url with user appended, one request per
 * call.
 */
package com.lanrinor.sdk.client

import com.lanrinor.sdk.api.ApiService
import com.lanrinor.sdk.model.UserInfo
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<UserInfo>.emitUser(apiService: ApiService) {
    emit(apiService.polarbearApi.getUser(apiService.url + "user"))
}
