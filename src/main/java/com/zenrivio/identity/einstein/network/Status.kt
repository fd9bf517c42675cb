/*
 * Three-state progress flag for network work: in progress, success or failure.
 */
package com.zenrivio.identity.einstein.network

enum class Status {
    IN_PROGRESS,
    SUCCESS,
    FAILURE
}
