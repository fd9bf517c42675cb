/*
 * Groups the registration result types. The private constructor keeps the holder class itself from
 * being instantiated.
 */
package com.zenrivio.messaging;

/**
 * Results of push registration.
 */
public final class MessageResult {

    private MessageResult() {
    }

    /** A service's registration token. */
    public static class Outcome {
        private final String service;
        private final String token;

        /**
         * Either value may be null. MessagingManager reports a token only when it is non-null and
         * non-empty.
         */
        public Outcome(String service, String token) {
            this.service = service;
            this.token = token;
        }

        public String getService() {
            return service;
        }

        public String getToken() {
            return token;
        }
    }
}
