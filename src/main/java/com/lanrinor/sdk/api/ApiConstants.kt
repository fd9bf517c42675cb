/*
 * Holds string constants: the three service names that ApiService uses to identify and rank
 * endpoints, the fixed host and base URL of each gateway, and relative endpoint paths.
 */
package com.lanrinor.sdk.api

object ApiConstants {
    /**
     * These names are compared by value in ApiService.compareTo and ApiServicePriorityQueue, so
     * each must stay distinct.
     */
    const val BASE_API = "BASE_API"
    const val US_GATEWAY_API = "US_GATEWAY_API"
    const val FR_GATEWAY_API = "FR_GATEWAY_API"
    const val API_US_GATEWAY_HOST = "us-gateway.example"
    /**
     * Each gateway URL is built from its host constant, so changing a host also changes its URL.
     */
    const val API_US_GATEWAY_URL = "https://$API_US_GATEWAY_HOST/prod/polarbear/"
    const val API_FR_GATEWAY_HOST = "fr-gateway.example"
    const val API_FR_GATEWAY_URL = "https://$API_FR_GATEWAY_HOST/prod/polarbear/"

    const val AUTHENTICATE = "auth"
    const val USER = "user"
    const val PLAN_CHANGE = "planchange"
    const val DATA = "data"
    const val ANALYTICS = "upload/analytics"
    const val SERVERS = "vpns?obfuscation=true"
    const val COUNTRY_SERVERS = "vpns/countries?obfuscation=true"
    const val REGION_SERVERS = "vpns/regions?obfuscation=true"
    const val ALL_COUNTRIES = "countries"
    const val ALL_REGIONS = "regions"
}
