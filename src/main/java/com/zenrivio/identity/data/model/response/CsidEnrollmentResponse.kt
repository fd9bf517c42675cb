package com.zenrivio.identity.data.model.response

/** Answer of the identity-theft-protection (CSID) enrolment: statusCode 1000 when done. */
data class CsidEnrollmentResponse(val statusCode: Int, val message: String?, val activationUrl: String?)
