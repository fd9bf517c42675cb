/*
 * Error value handed to SmartLink callbacks, pairing a Status with a message and the related Uri.
 * Status maps each constant to a text label.
 */
package com.cybemex.engage;

import android.net.Uri;

/**
 * Class returned to SmartLinkCallback when there are any errors fetching a SmartLink.
 * Includes an error status, message and uri.
 */
public class SmartLinkError {
    private Status status;
    private String statusMessage;
    private Uri uri;

    /**
     * The fields are set once here and have no setters.
     */
    public SmartLinkError(Status status, String statusMessage, Uri uri) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.uri = uri;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Each Status carries a label, and toString returns that label instead of the constant name.
     */
    public enum Status {
        APP_NOT_UPDATED("AppNotUpdated"),
        INCOMPATIBLE_VERSION("IncompatibleVersion"),
        NO_CONNECTION("NoConnection"),
        NETWORK_ERROR("NetworkError"),
        SERVER_ERROR("ServerError"),
        PROMPT_TO_UPDATE_FAILED("PromptToUpdateFailed"),
        REDIRECTED_TO_WEB("RedirectedToWeb"),
        MISSING_SMARTLINK("MissingSmartLink"),
        NONE("None");

        private String label;
        Status(String label) {
            this.label = label;
        }

        /**
         * Labels are matched exactly and case-sensitively. "NetworkError" gives NETWORK_ERROR,
         * while "networkerror", an unknown label or null gives NONE.
         */
        public static Status parse(String status) {
            for (Status item : values()) {
                if (item.label.equals(status)) {
                    return item;
                }
            }
            return Status.NONE;
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}
