package com.zenrivio.utils;

/**
 * Something that names the permissions it needs.
 */
public interface Identifiable {
    String[] getPermissions();
}
