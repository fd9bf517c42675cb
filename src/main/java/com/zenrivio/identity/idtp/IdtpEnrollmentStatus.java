package com.zenrivio.identity.idtp;

/**
 * The identity protection enrolment status as IdentityStorage keeps it (idtp_status).
 */
public final class IdtpEnrollmentStatus {

    private IdtpEnrollmentStatus() {
    }

    public enum IdtpStatus {
        /** Not enrolled, nothing known (the stored default). */
        NO_STATUS(0);

        private final int statusCode;

        IdtpStatus(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
