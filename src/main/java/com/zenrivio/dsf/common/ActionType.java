package com.zenrivio.dsf.common;

/**
 * Actions that can be taken on a threat.
 */
public enum ActionType {
    Delete("delete"),
    Trust("trust"),
    Quarantine("quarantine"),
    Restore("restore");

    private final String typeString;

    ActionType(String typeString) {
        this.typeString = typeString;
    }

    public String getTypeString() {
        return typeString;
    }
}
