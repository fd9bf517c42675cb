package com.zenrivio.utils;

/**
 * File path helpers.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /**
     * The path with each run of separators made one and no trailing separator ("/a//b/" gives
     * "/a/b"); the root stays "/". A null path stays null.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String normalized = path.replaceAll("/{2,}", "/");
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
