/*
 * Declares the call that sends headers and a body to the pre-EULA notification check path and
 * returns a b_2 of PreEulaResponse.
 */
package com.zenrivio.verizon.preeula

import com.google.gson.m
import retrofit2.b_2
import retrofit2.c.a_2
import retrofit2.c.j
import retrofit2.c.o

interface ISPCAPIServices {

    @o(a = "/VerizonService/VZSecure.Service/VZSecureService.svc/VZSecure/CheckForPreEulaNotification")
    fun checkVerizonSubscriptionStatus(@j headers: Map<String, String>, @a_2 body: m): b_2<PreEulaResponse>
}
