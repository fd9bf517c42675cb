package com.zenrivio.exceptions;

/**
 * Thrown for a configuration value that has its own accessor and is not read generically.
 */
public class UseConfigSpecificMethod extends RuntimeException {
    public UseConfigSpecificMethod(String message) {
        super(message);
    }
}
