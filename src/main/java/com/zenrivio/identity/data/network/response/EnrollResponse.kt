package com.zenrivio.identity.data.network.response

/** Answer of the identity-theft-protection (CSID) enrolment: statusCode 1000 when done. */
data class EnrollResponse(val statusCode: Int?, val message: String?, val activationUrl: String?)
