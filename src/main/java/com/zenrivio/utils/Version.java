package com.zenrivio.utils;

/**
 * A dotted version name ("5.2.1.104") compared part by part as numbers; a missing part counts as 0
 * and a part that is no number as 0.
 */
public class Version implements Comparable<Version> {

    private final String name;
    private final int[] parts;

    public Version(String name) {
        this.name = name == null ? "" : name.trim();
        String[] split = this.name.isEmpty() ? new String[0] : this.name.split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                parts[i] = Integer.parseInt(split[i].replaceAll("\\D.*$", ""));
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    @Override
    public int compareTo(Version other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
