package com.zenrivio.identity.data.model.response

/** Answer of the partner enrolment service: code 1000 means done; data is the enrolled email. */
data class ApiResponse(val code: Int, val message: String?, val data: EnrolledEmail?) {
    data class EnrolledEmail(val value: String?, val publicId: String?)

    /** The status of each service the email is enrolled in ("DW": dark web monitoring), as answered. */
    val services: Map<String, Int>? = null

    fun isSuccess(): Boolean = code == 1000

    fun getEmail(): String? = data?.value

    /** The service's status, -1 when the answer has none. */
    fun getServiceStatus(service: String): Int = services?.get(service) ?: -1
}
