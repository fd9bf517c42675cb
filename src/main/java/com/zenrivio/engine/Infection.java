/*
 * Immutable record of one scanner finding: file path, threat name and variant, and integer codes
 * for scanner, type and purpose, all fixed in the constructor and only read through getters.
 */
package com.zenrivio.engine;

/**
 * An infection that a scanner found: where, what (name, variant, type), by which scanner.
 */
public class Infection {
    private final String path;
    private final String name;
    private final String variant;
    /**
     * The integer codes are stored as given; nothing here checks their range or meaning.
     */
    private final int scannerId;
    private final int type;
    private final int purpose;

    public Infection(String path, String name, String variant, int scannerId, int type, int purpose) {
        this.path = path;
        this.name = name;
        this.variant = variant;
        this.scannerId = scannerId;
        this.type = type;
        this.purpose = purpose;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    public int getScannerId() {
        return scannerId;
    }

    public int getType() {
        return type;
    }

    public int getPurpose() {
        return purpose;
    }
}
