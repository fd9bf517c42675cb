/*
 * Declares the Retrofit call that posts an AdBlockerPreference to the filter service built by
 * ServiceFactory.
 */
package com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The filter service's ad-blocker preference call.
 */
public interface TBSetATBPreferenceService {
    @POST("preference")
    Call<ResponseBody> setATBPreference(@Body AdBlockerPreference preference);
}
