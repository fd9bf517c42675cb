package com.zenrivio.vpn_sdk.adtrackerblokersdk.cloudservice.tbcloudservice;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the filter service's calls, each request carrying the provision id and the HMAC of its
 * body.
 */
public final class ServiceFactory {
    /** The filter service; this machine unless set otherwise. */
    public static String baseUrl = "http://localhost:8089/";

    private ServiceFactory() {
    }

    public static <S> S createService(Class<S> service, final String hmac, final String provisionId) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
                .newBuilder().header("X-Provision-Id", provisionId).header("X-Signature", hmac == null ? "" : hmac)
                .build())).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(service);
    }
}
