package com.zenrivio.verizon.web.models;

/**
 * A server error code that a registry can look up.
 */
public interface ErrorCodeProvider {
    int getCode();
}
