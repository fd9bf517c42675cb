package com.zenrivio.network;

/**
 * How a request to a server ended.
 */
public enum NetworkError {
    NO_ERROR, NOT_AVAILABLE, SERVER_ERROR, CANCELLED
}
