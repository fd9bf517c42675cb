package com.zenrivio.identity.data.model.response

/** Answer of the partner enrolment service: code 1000 means done; data is the enrolled email. */
data class ApiResponse(val code: Int, val message: String?, val data: EnrolledEmail?) {
    data class EnrolledEmail(val value: String?, val publicId: String?)
}
