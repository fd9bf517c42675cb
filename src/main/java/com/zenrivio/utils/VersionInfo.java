package com.zenrivio.utils;

/**
 * A dotted build version ("5.2.0.431"): its numbers, a missing or unreadable part counting as 0.
 */
public class VersionInfo {
    private final int[] parts;

    public VersionInfo(String version) {
        String[] items = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                parts[i] = Integer.parseInt(items[i].replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    /**
     * Compares the first count numbers: positive when other is the newer version, negative when
     * it is the older one, 0 when they are the same.
     */
    public int compareVersion(VersionInfo other, int count) {
        for (int i = 0; i < count; i++) {
            int diff = other.part(i) - part(i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
